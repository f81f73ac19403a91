package com.melvaren.print;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.ui.PrintActivity;
import common.base.util.log.Logger;

/**
 * Takes shared plain text or clipboard text, lets the user edit it, and prints it.
 */
public class IntentTextHandler extends PrintActivity  {

	private EditText textInput;

	private String receivedText = "";

    private void loadSharedText() {

        Logger.trace();

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only ACTION_SEND with type exactly "text/plain" is read; other types leave the box
        // empty.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {

                // May be null when the extra is absent; the print button re-reads the text box
                // anyway.
                receivedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (receivedText != null)
                    textInput.setText(receivedText);
            }
        }
    }

    /**
     * Re-enables the print button once a job ends.
     */
    @Override
	public void  onPrintFinished(){

        // button back to original
        enablePrintButton();
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {		

        super.onCreate(savedInstanceState);
		setContentView(R.layout.text_receiver);


		Logger.setEnabled(false);

		Logger.trace();

        setupPrinting();

        // text input
        textInput = findViewById(R.id.tvReceivedText);

        // init status view
        statusView = findViewById(R.id.tvStatus);

        // Printer Connection
        initPrinter();

        // print
        printButton = findViewById(R.id.btnPrintText);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // save the text from the screen, in case that's edited
                receivedText = textInput.getText().toString();

                // Prints what is in the text box, so edits are included; empty text only shows a
                // toast.
                if (receivedText.isEmpty() == false)
                  // start printing
                  startPrinting();
                else
                    Toast.makeText(IntentTextHandler.this, "No text received to print", Toast.LENGTH_SHORT).show();

            }
        });

        // paste clipboard content into the textbox
        Button pasteClip = findViewById(R.id.btnPasteText);
        pasteClip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // paste clipboard content
                if (getSystemService(CLIPBOARD_SERVICE) != null) {

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData pasteData = clipboard.getPrimaryClip();
                    if (pasteData != null) {

                        // Gets the first item from the clipboard data
                        ClipData.Item pasteItem = pasteData.getItemAt(0);
                        // only plain text clips can be pasted
                        if (pasteItem.getText() != null) {
                            // Only the first clipboard item is used, and only when it has text.
                            receivedText = pasteItem.getText().toString();
                            textInput.setText(receivedText);
                        }
                    }
                }
            }
        });

        // shared data
        loadSharedText();

        findViewById(R.id.vd).requestFocus();
	}


	@Override
	public void renderContent () {

        super.renderContent();
        // renderText
        String text  = receivedText + "\n\n\n";

        // The text goes out with three trailing line breaks. printerMode 0 sends it through
        // btPrinter, and any other value through usbPrinter.
        if  (printerMode == 0) {
			btPrinter.printText (text);

        } else {
            usbPrinter.printText(text);
        }
    }
}
