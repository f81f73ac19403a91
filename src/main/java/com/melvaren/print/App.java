/*
 * Application class that keeps the app's settings in a private SharedPreferences file opened in
 * onCreate, and offers helpers that show a modal OK dialog. Each setter writes with apply(), and
 * each getter supplies a default for a key never set: 6000 for the disconnect delay, 1 for image
 * mode, 0 for print scaling and printer type, 384 for printer size, false for landscape and " - "
 * for the printer MAC.
 */
package com.melvaren.print;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import common.base.util.log.Logger;

import java.util.concurrent.Callable;

public class App extends Application {

    /**
     * Null until onCreate runs, so no getter or setter may be called from the constructor.
     */
    private SharedPreferences pf;

    public App() {
        Logger.setEnabled(false);
    }



    public int getDisconnectDelay() {
        return pf.getInt("DD", 6000);
    }

    public void setDisconnectDelay( int delay  ) {
        pf.edit().putInt( "DD", delay ).apply();
    }


    /**
     * Shows the fixed about text through showMessage.
     */
    public void showAbout( Context context ) {
        showMessage( context, "App Version : 3.1.4\nAcme Printing Co.\nhttp://www.acme-printing.example/");
    }


    /**
     * Dialog that cannot be cancelled; its OK button only dismisses it.
     */
    public void showMessage( Context context, String message ) {

        AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);

        adBuilder.setTitle(R.string.app_name);
        adBuilder.setIcon(R.mipmap.ic_launcher);
        adBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog ad = adBuilder.create();
        ad.show();
    }

    public void showMessageThenRun( Context context, String message, Callable<Void> todo ) {

        AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);

        adBuilder.setTitle(R.string.app_name);
        adBuilder.setIcon(R.mipmap.ic_launcher);
        adBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            todo.call();
                        } catch( Exception ex ) {
                            Logger.logError(ex);
                        }
                    }
                });
        AlertDialog ad = adBuilder.create();
        ad.show();
    }



    public void setPrinterMac( String mac ) {
        pf.edit().putString("PrinterMac", mac ).apply();
    }

    public void setLandscape( boolean b ) {
        pf.edit().putBoolean( "FL", b ).apply();
    }

    /**
     * Mode 1 picks the grayscale print path on both print screens, mode 2 the width-capped crop
     * for PDF pages; other values take the plain bitmap path.
     */
    public void setImageMode( int mode ) {

        pf.edit().putInt( "IMGR", mode ).apply();
    }

    public boolean isLandscape() {
        return pf.getBoolean("FL", false);
    }

    public int getImageMode() {
        return pf.getInt("IMGR", 1);
    }

    /**
     * Scaling 1 makes PDF pages render at 2.823529412 pixels per point; any other value keeps one
     * pixel per point.
     */
    public void setPrintScaling( int scaling ) {
        pf.edit().putInt( "PS", scaling ).apply();
    }

    public int getPrintScaling() {
        return pf.getInt("PS", 0 );
    }

    public void setPrinterSize( int size ) { pf.edit().putInt( "PRINTER_SIZE", size ).apply(); }
    public void setPrinterType( int type ) { pf.edit().putInt( "PRINTER_TYPE", type ).apply(); }


    public String getPrinterMac() {
        return pf.getString("PrinterMac", " - ");
    }

    /**
     * Width in pixels used to cap PDF crops in image mode 2 and to decide whether a single page is
     * centered.
     */
    public int getPrinterSize() {
        return pf.getInt( "PRINTER_SIZE", 384 );
    }
    public int getPrinterType() {  return pf.getInt( "PRINTER_TYPE", 0 ); }

    @Override
    public void onCreate() {
        super.onCreate();

        pf = getSharedPreferences("MBP", Context.MODE_PRIVATE );

    }




}
