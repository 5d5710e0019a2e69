/*
 * Reports the heap the process now uses, total minus free memory, as a formatted size; if reading
 * fails, -1 reaches getFileSize and yields "0".
 */
package com.dalrara.utils;

public class MemoryUtil {

    public static String getcurrentusage(){
        long size=-1;
        try {
            Runtime info = Runtime.getRuntime();
            long freeSize = info.freeMemory();
            long totalSize = info.totalMemory();
            size =totalSize- freeSize;

        }catch (Exception e){
            e.printStackTrace();

        }

        return  FileUtil.getFileSize(size);

    }
}
