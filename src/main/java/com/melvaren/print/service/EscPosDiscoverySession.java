/*
 * Publishes one fixed printer, named ESC/POS Printer, whenever discovery starts. Its single media
 * size is chosen from the paper width and scaling read from the App instance at construction. The
 * capabilities are one media size, a 203 dpi resolution, monochrome only and no minimum margins.
 * The state-tracking, validation and stop callbacks do nothing, so the printer keeps the idle
 * status it was added with.
 */
package com.melvaren.print.service;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import common.base.util.log.Logger;

import com.melvaren.print.App;

import java.util.ArrayList;
import java.util.List;

public class EscPosDiscoverySession extends PrinterDiscoverySession {

	private EscPosAndroidPrintService printService;
	/**
	 * These are the defaults when app is null: 384 falls to the 58MM branch, and scaling 0 picks the
	 * second size pair.
	 */
	private int paperWidth = 384;
	private int printScaling = 0;
	
	public EscPosDiscoverySession(EscPosAndroidPrintService printService) {
		this.printService = printService;
		// Reads the field the service sets just before constructing this session; when it is null,
		// the field defaults are kept.
		App app = this.printService.app;
		if(app!=null){
			this.paperWidth = app.getPrinterSize();
			this.printScaling = app.getPrintScaling();
		}else
			Logger.log("app is null");
	}
	
	@Override
	public void onDestroy() {

	}

	@Override
	public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
		String escPrinterName = "ESC/POS Printer";
		// The same local name always yields the same printer id, so each discovery run reports one
		// printer under one id.
		PrinterId printerId = printService.generatePrinterId(escPrinterName);
		PrinterCapabilitiesInfo.Builder cpBuilder = new PrinterCapabilitiesInfo.Builder(printerId);		
		String mediaSizeName;
		// media sizes in mils
		int width;
		int height;
		// Only 832 and 576 have their own cases; any other width, including 384, is treated as
		// 58MM. printScaling 1 selects the first width and height pair.
		switch (paperWidth) {
		case 832:
			mediaSizeName = "104MM Thermal Paper";
			if(printScaling==1) {
				width = 4867;
				height = 11693;
			} else {
				width = 12348;
				height = 12488;
			}
			break;
		case 576:
			mediaSizeName = "80MM Thermal Paper";
			if(printScaling==1) {
				width = 3606;
				height = 11693;
			} else {
				width = 8793;
				height = 12488;
			}
			break;
		default:
			mediaSizeName = "58MM Thermal Paper";
			if(printScaling==1) {
				width = 2660;
				height = 11693;
			} else {
				width = 6126;
				height = 12488;
			}
			break;
		}
		// Every branch uses the id Default; only the label and the dimensions differ.
		PrintAttributes.MediaSize mediaSize = new PrintAttributes.MediaSize("Default", mediaSizeName, width, height);
		cpBuilder.addMediaSize(mediaSize, true);
		// Horizontal and vertical resolution are both 203, and this resolution is marked as the
		// default.
		cpBuilder.addResolution(new PrintAttributes.Resolution("Default", "Default", 203, 203), true);
		// Monochrome is both the only supported mode and the default mode.
		cpBuilder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
		cpBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, escPrinterName, PrinterInfo.STATUS_IDLE);
        builder.setCapabilities(cpBuilder.build());
        PrinterInfo info = builder.build();
		List<PrinterInfo> list = new ArrayList<PrinterInfo>();
		list.add(info);
		// The list passed to addPrinters always holds exactly this one printer.
		addPrinters(list);
	}

	@Override
	public void onStartPrinterStateTracking(PrinterId printerId) {

	}

	@Override
	public void onStopPrinterDiscovery() {

	}

	@Override
	public void onStopPrinterStateTracking(PrinterId printerId) {

	}

	@Override
	public void onValidatePrinters(List<PrinterId> printerIds) {

	}

}
