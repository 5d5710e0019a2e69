/*
 * Writes a string to a fixed crash file in external storage and turns byte counts into readable
 * sizes. putToFile picks the target file and hands it to wirteToFile, which creates the file if
 * needed, replaces its contents and reports success; getFileSize stands alone and also formats
 * MemoryUtil's figure.
 */
package com.dalrara.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

public class FileUtil {


    public static void putToFile(String crashstr ){

        String filename="crash.txt";

        File file= new File(Environment.getExternalStorageDirectory(),filename);

        // The boolean from wirteToFile is dropped, so callers of putToFile cannot tell whether the
        // write succeeded.
        wirteToFile(file,crashstr);



    }

    public static boolean wirteToFile(File filename,String str){
        FileOutputStream os = null;
        boolean status=false;
        try {
            if(!filename.isDirectory()){
                filename.createNewFile();

            }

             // Opening with append false truncates the file, so only the latest string is kept.
             os = new FileOutputStream(filename,false);
            os.write(str.getBytes());

            status=true;
        }catch (Exception e2){
            e2.printStackTrace();
        }finally {

            try{
                // If opening threw, os is still null, so this close throws, is caught below, and
                // status ends false.
                os.close();
            }
            catch (Exception e2){
                e2.printStackTrace();
                status=false;
            }

        }

        return status;

    }


    public static  String getFileSize(long size){
        final String[] units = new String[]{"B","KB","MB","GB","TB"};
        String sizeStr="";
        // Zero or negative sizes give "0" with no unit.
        if(size<=0){
            sizeStr="0";
        }
        else {
            // digitGroups is the base-1024 exponent: 1536 gives log10(1536)/log10(1024) ≈ 1.06,
            // truncated to 1, so the result is 1536/1024 = "1.5 KB".
            int digitGroups= (int)(Math.log10(size)/Math.log10(1024));
            DecimalFormat dec = new DecimalFormat("#,##0.#");
            sizeStr=dec.format(size / Math.pow(1024, digitGroups))+" "+units[digitGroups];

        }

        return sizeStr;
    }



}
