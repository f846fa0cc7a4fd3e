/*
 * Ignores every error. It is the default when no handler is given.
 */
package pdf.viewer;

class SilentErrorHandler implements PdfErrorHandler {
    @Override
    public void onError(Throwable error) {

    }
}
