package kr.ne.pridania.prmessage.util;

/**
 * Size limit in bytes for files. 300 * 1024 = 307200. It is a mutable static, so it can be changed
 * at runtime.
 */
public class FileLimits {
    /* 최대 파일 크기 (기본 300 * 1024) */
    public static int maxFileSize = 300 * 1024;
}
