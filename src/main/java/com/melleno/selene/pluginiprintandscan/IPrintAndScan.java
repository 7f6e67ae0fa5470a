/*
 * Hands a print job to an external app. sendPrintData reads the job id and file paths from the
 * JSON arguments, converts each file into a JPEG through convertToJPEG, and sends the first
 * converted file with an ACTION_SEND intent to one fixed package. It reports START, then FINISH or
 * ERROR, through updateStatus. stopPrinting only marks a job as cancelled. The constructor takes
 * its Context from the stored PluginBase provider, so it must be built after that provider's
 * onCreate.
 */
package com.melleno.selene.pluginiprintandscan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.melleno.selene.plugin.AbstractPrinter;
import com.melleno.selene.plugin.PLogger;
import com.melleno.selene.plugin.PluginBase;
import com.melleno.selene.plugin.PluginException;
import com.melleno.selene.plugin.PrintStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class IPrintAndScan extends AbstractPrinter{

    Context m_ctx = null;

    public IPrintAndScan(){
        m_ctx = PluginBase.getProvider().getContext();
    }

    public boolean sendPrintData(JSONArray args) {
        String[] files = null;
        try
        {
            // Expects [jobId, [{"data": path}, ...]]; any missing or mistyped entry lands in the
            // catch and reports ERROR for the current curJobId.
            this.curJobId = args.getLong(0);
            JSONArray fileArray = args.getJSONArray(1);
            files = new String[fileArray.length()];
            for(int i = 0; i < fileArray.length(); ++i)
            {
                files[i] = fileArray.getJSONObject(i).getString("data");
            }
        } catch (JSONException e)
        {
            PLogger.Log(100, 100047, "Failed to get data");
            PLogger.logStackTrace(e);
            updateStatus(curJobId, PrintStatus.PRINT_STATUS_ERROR);
            return false;
        }

        updateStatus(curJobId, PrintStatus.PRINT_STATUS_START);

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The intent is limited to this one package, so without it installed startActivity throws
        // ActivityNotFoundException, which is handled below.
        intent.setPackage("com.brother.mfc.brprint");
        intent.setType("image/jpeg");

        files = convertToJPEG(files);
        // Only the first converted file is shared. A null there means its conversion failed, and
        // the job fails even if later files converted.
        if (files[0] == null) {
            updateStatus(curJobId, PrintStatus.PRINT_STATUS_ERROR);
            return false;
        }

        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(files[0])));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try{
            m_ctx.startActivity(intent);
        } catch (ActivityNotFoundException e){
            PLogger.Log(100, 100047, "The Brother iPrint&Scan app is not installed");
            PLogger.logStackTrace(e);
            updateStatus(curJobId, PrintStatus.PRINT_STATUS_ERROR);
            return false;
        }
        // FINISH is reported as soon as the activity is started, not when the receiving app
        // completes the job.
        updateStatus(curJobId, PrintStatus.PRINT_STATUS_FINISH);
        return true;
    }
    
    
    /**
     * Returns an array the same length as the input, with each index holding the JPEG path for
     * that input, or null where fetching, decoding or saving failed.
     */
    private String[] convertToJPEG(String[] oldFiles) {
        String[] newFiles = new String[oldFiles.length];
        
        for (int i = 0; i < oldFiles.length; ++i) {
            Bitmap bm = null;

            try{
                // Copy the fetched file to a temporary file on external storage, then decode it.
                File f = new File(PluginBase.getFile(oldFiles[i]));
                FileInputStream fin = new FileInputStream(f);
                
                File tmpFile = File.createTempFile("temp",".png", Environment.getExternalStorageDirectory());
                FileOutputStream fos = new FileOutputStream(tmpFile);
                
                byte[] buf = new byte[1024];
                int count;
                while ( -1 != (count = fin.read(buf)) ) {
                    fos.write(buf, 0, count);
                }
                fin.close();
                fos.close();
                
                // Decodes from the path getFile returns, which is either the original readable
                // path or a copy in the cache directory. A null bitmap skips this entry.
                bm = BitmapFactory.decodeFile(PluginBase.getFile(oldFiles[i]));
                
            }catch(PluginException e){
                PLogger.Log(100, 100047, "Failed to get file to load.");
                PLogger.logStackTrace(e);
            } catch (IOException e) {
                PLogger.Log(100, 100047, "Failed to get file to load.");
                PLogger.logStackTrace(e);
            }
            
            if (bm == null) continue;

            // The output folder is named after the input file: "/s/docs/a.pdf" gives a directory
            // "a.pdf" directly under external storage.
            File myDir = new File( Environment.getExternalStorageDirectory(), new File(oldFiles[i]).getName());

            if(!myDir.exists()) {
                if (!myDir.mkdirs()) continue;
            }

            FileOutputStream out = null;
            try {
                // createTempFile adds a unique middle part, so repeated jobs for the same input do
                // not overwrite earlier JPEGs; quality 100 is the maximum for compress.
                File f = File.createTempFile("bitmap", ".jpg", myDir);
                out = new FileOutputStream(f);
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out); // write the file

                newFiles[i] = f.toString();

            } catch (IOException e) {
                PLogger.Log(100, 100047, "Failed to save image file.");
                PLogger.logStackTrace(e);
            } finally {
               try{
                   out.close();
               } catch(Exception e) {
                   PLogger.Log(100, 100047, "Failed to close output stream.");
                   PLogger.logStackTrace(e);
               }
            }
        }
        
        return newFiles;
    }
    
    /**
     * Returns true even when the job id cannot be read, in which case no status update is sent.
     */
    public boolean stopPrinting(JSONArray args) {
        // Can't stop, so just update status to cancel.
        long jobId = 0;
        try
        {
            jobId = args.getLong(0);
            updateStatus(jobId, PrintStatus.PRINT_STATUS_CANCEL);
        } catch (JSONException e)
        {
            PLogger.Log(100, 100047, "Failed to update status to cancel");
            PLogger.logStackTrace(e);
        }
        return true;
    }
}
