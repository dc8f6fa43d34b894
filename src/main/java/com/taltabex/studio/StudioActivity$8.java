package com.taltabex.studio;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.taltabex.common.FileUtils;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.nString;
import com.taltabex.songtree.RecorderHelper;

import java.io.InputStream;

/**
 * Background job: copies a content URI into dataFolder under a fresh name, then posts the import
 * to the main thread.
 */
class StudioActivity$8 implements Runnable {
	
	final StudioActivity studio;
	final Context context;
	final Uri uri;
	final String dataFolder;
	final String name;

	StudioActivity$8(StudioActivity studio2, Uri uri2, String dataFolderTmp, String name2, Context context2) {
		studio = studio2;
		uri = uri2;
		dataFolder = dataFolderTmp;
		name = name2;
		context = context2;
	}
	
	public void run() {
    try {
      InputStream src = studio.getContentResolver().openInputStream(uri);

          String new_filename = StudioActivity.ComposeNewFilenameAndCheckExists(dataFolder, name);
          // null means no usable name; the job returns without any message.
          if (new_filename == null) return;
          
          // The extension is read from the lowercased name. Unsupported types reach the same toast
          // as I/O failures.
          String extension = FileUtils.getExtension(new_filename.toLowerCase());
          if (RecorderHelper.GetAllowedExtensions().contains(extension)) {
            // Copy the stream into the new file, then import it on the main thread
            studio.InputStreamToFile(src, new_filename);

            new Handler(Looper.getMainLooper()).post(new StudioActivity$8$1(this, new_filename));
          } else {
            throw new Exception();
          }
        } catch (Exception e) {
          QuickAlert.Toast(nString.get(40387));
        } } 

	  
	}
