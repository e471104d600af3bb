package kr.ne.pridania.prmessage;

import com.bumptech.glide.module.AppGlideModule;

/**
 * glide 사용을 위한 기본 클래스
 */
public class MyGlideModule extends AppGlideModule {

}
