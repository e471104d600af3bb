package kr.ne.pridania.prmessage;

import c.b.a.q.a_2;

/**
 * glide 사용을 위한 기본 클래스
 */
public class MyGlideModule extends a_2 {

}
