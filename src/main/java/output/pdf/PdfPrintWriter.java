package output.pdf;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import common.base.util.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Prints a document adapter to a PDF file instead of a printer: lays the document out with the
 * given attributes, then has the adapter write all its pages to the file.
 */
public class PdfPrintWriter {

    private final PrintAttributes attributes;

    public PdfPrintWriter(PrintAttributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Starts the job; the adapter may finish writing after this returns. The pages go to a part
     * file that takes the given name only once the write has ended.
     */
    public void writePdf(final PrintDocumentAdapter adapter, File dir, String fileName) {
        final File file = new File(dir, fileName);
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                writePages(adapter, file);
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                Logger.log("PDF layout failed : " + error);
                adapter.onFinish();
            }
        }, null);
    }

    private void writePages(final PrintDocumentAdapter adapter, final File file) {
        final File part = new File(file.getPath() + ".part");
        final ParcelFileDescriptor descriptor;
        try {
            descriptor = ParcelFileDescriptor.open(part, ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException ex) {
            Logger.logError(ex);
            adapter.onFinish();
            return;
        }
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        finish(adapter, descriptor, part, file);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        Logger.log("PDF write failed : " + error);
                        finish(adapter, descriptor, part, file);
                    }
                });
    }

    /**
     * Ends the write, done or failed: the part file takes its name only now.
     */
    private void finish(PrintDocumentAdapter adapter, ParcelFileDescriptor descriptor, File part, File file) {
        try {
            descriptor.close();
        } catch (IOException ex) {
            Logger.logError(ex);
        }
        part.renameTo(file);
        adapter.onFinish();
    }
}
