/*
 * Acts as an Android print service that copies each queued job's document bytes into a fixed-name
 * PDF under external app storage. It then launches AndroidPrintHandler as an activity, passing it
 * that file path and the job info. Printer discovery is delegated to EscPosDiscoverySession, which
 * reads paper settings from the App instance this service stores just before creating the session.
 * When the service connects, every job already reported as active is cancelled rather than
 * continued.
 */
package com.melvaren.print.service;

import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import app.pdf.StorageUtils;
import common.base.util.log.Logger;

import com.melvaren.print.AndroidPrintHandler;
import com.melvaren.print.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class EscPosAndroidPrintService extends PrintService {
		/**
		 * Set only in onCreatePrinterDiscoverySession; EscPosDiscoverySession reads it in its
		 * constructor, so it must be assigned before a session is built.
		 */
		App app;
	public EscPosAndroidPrintService() {
		Logger.setEnabled(false);
		
	}
	
    @Override
    protected void onConnected() {
        Logger.trace();
        super.onConnected();
        // Cancels each job the system still lists as active at bind time, so none stays waiting on
        // this service.
        List<PrintJob> jobs = this.getActivePrintJobs();
        for(int i = 0; i < jobs.size(); i++) {
            jobs.get(i).cancel();
        }
    }

    @Override
    public PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        Logger.trace();
		// Assigned here, before the session is constructed, because the session constructor reads
		// app for its paper width and scaling.
		this.app = ((App)getApplication());
        return new EscPosDiscoverySession(this);
    }

    @Override
    protected void onDisconnected() {
        Logger.trace();
        super.onDisconnected();
    }

    @Override
    public void onPrintJobQueued(PrintJob job) {
        Logger.trace();
        // Only a queued job is started here; complete() further down runs only while the job is in
        // the started state.
        if(job.isQueued()) {
            job.start();
        }
        Logger.log("starting print job ...");
        job.getDocument();
        PrintJobInfo info = job.getInfo();
        Logger.log(info.toString());
        Logger.log("Job Label : " + info.getLabel());
        Logger.log("Copies : " + info.getCopies());
        PrintAttributes.MediaSize size = info.getAttributes().getMediaSize();
        Logger.log("Width : " + size.getWidthMils());
        Logger.log("Height : " + size.getHeightMils());
        Logger.log("Resolution : " + info.getAttributes().getResolution());
        // The name is fixed, so each job overwrites the temp PDF left by the previous one.
        String fileName = StorageUtils.getExternalFilePath(getApplicationContext(), "", "temp_print_file.pdf");
        Logger.log("File Name : " + fileName);
        File temp = new File(fileName);
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(job.getDocument().getData().getFileDescriptor()));
        BufferedOutputStream out = null; 
        Intent openFile;
        // Copy the job's document to a temporary PDF, then always hand it to AndroidPrintHandler
        try {
            out = new BufferedOutputStream(new FileOutputStream(temp));
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream, which ends the loop; any non-negative count is
            // written as is.
            while((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e){
			
			e.printStackTrace();
			job.fail(e.getMessage());
			            	

        }finally {
        
            try {
                in.close();
                out.close();
            }catch(IOException ie) {
                ie.printStackTrace();
            }
			// The intent names the handler class explicitly and carries the path twice, as the
			// temp_file extra and as a file Uri typed application/pdf.
			openFile = new Intent(Intent.ACTION_VIEW);
            openFile.putExtra("temp_file", temp.getAbsolutePath());
            openFile.putExtra("job_info", job.getInfo());
			openFile.setClass(getApplicationContext(), AndroidPrintHandler.class);
            openFile.setDataAndType(Uri.fromFile(temp), "application/pdf");
			// Needed because the activity is started from a Service context rather than from an
			// Activity.
			openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    

			startActivity(openFile, null);
        }
		
        // The job is marked complete as soon as the handler is launched, without waiting for the
        // handler's outcome; a job whose copy failed is failed instead.
        if(job.isStarted()) {
            job.complete();
        }
        Logger.log("completing print job ...");
    }

    @Override
    public void onRequestCancelPrintJob(PrintJob job) {
        Logger.trace();
        job.cancel();
    }
}
