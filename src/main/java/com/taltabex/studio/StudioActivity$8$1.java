package com.taltabex.studio;

import com.taltabex.common.QuickAlert;
import com.taltabex.common.nString;

import java.io.File;

/**
 * Runs on the main thread. It imports the copied file, deletes it when the import returns false,
 * and shows a toast on any exception.
 */
class StudioActivity$8$1 implements Runnable {
	
	final StudioActivity$8 owner;
	final String importFilePath;

	
	StudioActivity$8$1(StudioActivity$8 owner2, String src) {
		owner = owner2;
		importFilePath = src;
	}
		
	public void run() {
	   try {
	
	File import_ = new File(importFilePath);
	if (!owner.studio.helper.ImportFile(owner.context, import_)) {
	  // Delete absolutely failed import
	  import_.delete();
	}
	} catch (Exception e) {
	  QuickAlert.Toast(nString.get(40387));
	}
	}
}
