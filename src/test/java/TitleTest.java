import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void titleLoads() {
        assertNotNull(iApp.canvas.titleImage);
        assertNotNull(iApp.canvas.iconImage);
        assertNotNull(iApp.canvas.bannerImage);
    }
}
