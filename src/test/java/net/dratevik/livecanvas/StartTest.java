/*
 * Checks that the first start shows the splash and then the guest home, and that every resource id
 * in the app's R and the library's R resolves to its own name under the app's package.
 */
package net.dratevik.livecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void startShowsSplashThenGuestHome() {
        launch();
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        // The splash counts as gone once the content view has one child left.
        await("splash to leave", () -> content.getChildCount() == 1);
        assertTrue(shows("让主播帮你讲商品"));
        assertTrue(shows("登录并创建直播"));
        assertTrue(shows("登录"));
    }

    @Test
    public void everyIdOfBothRClassesResolvesToItsOwnName() throws Exception {
        launch();
        int count = 0;
        for (Class<?> r : new Class<?>[] {R.class, com.pedro.library.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                // styleable holds int arrays and attribute offsets rather than resource ids, so it
                // is skipped.
                if (type.getSimpleName().equals("styleable")) continue;
                for (Field field : type.getDeclaredFields()) {
                    int id = field.getInt(null);
                    assertEquals("net.dratevik.livecanvas:" + type.getSimpleName() + "/" + field.getName(),
                            activity.getResources().getResourceName(id));
                    count++;
                }
            }
        }
        // 41 is the total number of ids checked across both classes, so adding or removing a
        // resource changes it.
        assertEquals(41, count);
        assertFalse(activity.isFinishing());
    }
}
