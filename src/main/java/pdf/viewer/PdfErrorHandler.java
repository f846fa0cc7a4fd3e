/*
 * Receives errors raised while the adapter opens a PDF.
 */
package pdf.viewer;

public interface PdfErrorHandler {
    void onError(Throwable error);
}
