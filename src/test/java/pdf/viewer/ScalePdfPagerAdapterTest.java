package pdf.viewer;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.taldanex.noqu.BillsTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The bill viewer's pager adapter as its Builder makes it. */
@RunWith(RobolectricTestRunner.class)
public class ScalePdfPagerAdapterTest {

    @Test
    @Config(shadows = {BillsTest.PlatformPdf.class, BillsTest.PlatformPdf.Page.class})
    public void theBuildersPreloadCountSizesTheBitmapCache() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "six.pdf");
        Files.write(file.toPath(), "%PDF-1.4\n1 0 obj << /Type /Pages /Count 6 >> endobj\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
        ScalePdfPagerAdapter adapter = new ScalePdfPagerAdapter.Builder(RuntimeEnvironment.getApplication())
                .setPreloadCount(2).setFileName(file.getAbsolutePath()).build();
        // Two pages on each side of the current one: five slots, so pages 0 and 3 don't share a bitmap.
        assertNotSame(adapter.bitmapCache.get(0), adapter.bitmapCache.get(3));
        assertSame(adapter.bitmapCache.get(0), adapter.bitmapCache.get(5));
        adapter.close();
    }
}
