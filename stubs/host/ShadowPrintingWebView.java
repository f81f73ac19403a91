package host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the parts of WebView that Robolectric lacks, registered in robolectric.properties:
 * after loadDataWithBaseURL it reports the page finished to the WebViewClient, as a real WebView
 * does, and its print adapter writes a PDF of the loaded HTML's text (PDFBox, Helvetica 10 pt)
 * at the media size of the attributes it is laid out with. Like the real ones, the page load
 * and the adapter's writing answer later on the main thread; the layout answers at once.
 */
@Implements(WebView.class)
public class ShadowPrintingWebView extends ShadowWebView {

    private static final float FONT_SIZE = 10;
    private static final float LINE_HEIGHT = 12;
    private static final float MARGIN = 4;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Robolectric's WebView then posts the page started and finished callbacks
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(final String documentName) {
        final String html = getLastLoadDataWithBaseURL().data;
        return new PrintDocumentAdapter() {
            private PrintAttributes attributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
                                 LayoutResultCallback callback, Bundle extras) {
                attributes = newAttributes;
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, final ParcelFileDescriptor destination, CancellationSignal signal,
                                final WriteResultCallback callback) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            byte[] pdf = textToPdf(htmlToText(html), attributes.getMediaSize());
                            // One write, so that a watcher of the file sees it whole
                            FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                            out.write(pdf);
                            out.flush();
                            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                        } catch (IOException ex) {
                            callback.onWriteFailed(ex.toString());
                        }
                    }
                });
            }
        };
    }

    /**
     * The text of the HTML, a line for each paragraph, line break, heading or list item.
     */
    static String htmlToText(String html) {
        return html.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br[^>]*>|</(p|div|h[1-6]|li|tr)>", "\n")
                .replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
                .trim();
    }

    private static byte[] textToPdf(String text, PrintAttributes.MediaSize size) throws IOException {
        PDRectangle box = new PDRectangle(size.getWidthMils() * 72f / 1000, size.getHeightMils() * 72f / 1000);
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            String line = "";
            for (String word : paragraph.trim().split("\\s+")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && font.getStringWidth(longer) / 1000 * FONT_SIZE > box.getWidth() - 2 * MARGIN) {
                    lines.add(line);
                    longer = word;
                }
                line = longer;
            }
            lines.add(line);
        }
        int linesPerPage = (int) ((box.getHeight() - 2 * MARGIN) / LINE_HEIGHT);
        try (PDDocument document = new PDDocument()) {
            for (int first = 0; first < lines.size(); first += linesPerPage) {
                PDPage page = new PDPage(box);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(font, FONT_SIZE);
                    content.newLineAtOffset(MARGIN, box.getHeight() - MARGIN - FONT_SIZE);
                    for (int i = first; i < Math.min(lines.size(), first + linesPerPage); i++) {
                        content.showText(lines.get(i));
                        content.newLineAtOffset(0, -LINE_HEIGHT);
                    }
                    content.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }
}
