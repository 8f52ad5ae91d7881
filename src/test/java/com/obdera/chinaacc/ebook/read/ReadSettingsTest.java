/*
 * Checks the reader's menus and the settings they write to AppPreferences. A tap near the bottom
 * centre shows the menus. The read_menu popup changes size, spacing, theme, night mode and page
 * turning, and the bottom menu changes size and night mode directly. A change of size or spacing
 * repaginates, and the test waits for the page cache to be ready again before measuring; a change
 * of theme or night mode only recolours the root background, chapter name and text paint. The
 * page-turn mode is checked on a second reader opened after Back, and a second test shows the
 * panel reading back what the bottom menu set.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.read.config.ReadThemes;
import com.obdera.chinaacc.ebook.read.data.ReadConfig;
import com.obdera.chinaacc.ebook.read.data.ReadPageCache;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** 菜单和设置：点页面中间出菜单，设置面板改字号（重新分页）和主题（重画），底部菜单改字号（留在原处）、切换夜间，翻页方式重新打开后仍在，都记在设置里。 */
@RunWith(RobolectricTestRunner.class)
public class ReadSettingsTest {

    @Test
    public void menusChangeTypeThemeAndNight() throws Exception {
        StubServer.start();
        AppPreferences prefs = AppPreferences.getInstance();
        ReadActivity a = ReadTests.open(false);
        ReadView view = (ReadView) a.findViewById(R.id.read);
        // The tap lands 2 px above the bottom edge at the horizontal centre, the spot that shows
        // the menus.
        ReadTests.tap(view, view.getWidth() / 2f, view.getHeight() - 2);
        assertTrue(a.findViewById(R.id.read_back).isShown());
        assertTrue(a.findViewById(R.id.read_catalog).isShown());
        // The second line's y is kept to measure how far repagination moves it.
        float second = ReadPageCache.getInstance(2).getPage(a).lines.get(1).y;

        // the settings panel: largest type and widest spacing, closed → repaginated
        a.findViewById(R.id.read_menu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View panel = popup.getContentView();
        // Thirty presses go past the largest size; the saved size stops at 40, as asserted below.
        for (int i = 0; i < 30; i++) panel.findViewById(R.id.size_plus).performClick();
        panel.findViewById(R.id.spacing_three).performClick();
        panel.findViewById(R.id.close).performClick();
        assertFalse(popup.isShowing());
        assertEquals(40, prefs.getReadTextSize());
        assertEquals(120, prefs.getLineSpacing());
        // Closing the panel repaginates in the background, so the page is measured only once the
        // cache is ready.
        ReadTests.await(() -> ReadPageCache.getInstance(2).state == 1 && view.getVisibility() == View.VISIBLE);
        // Larger type and wider spacing push the second line more than 40 px lower.
        assertTrue(ReadPageCache.getInstance(2).getPage(a).lines.get(1).y > second + 40);
        // The paint size is the saved size in dp times density; density 1.5 gives 60 px.
        assertEquals(40f * ReadConfig.density, ReadConfig.getTextPaint().getTextSize(), 0.01f);

        // 字号- from the bottom menu on the second unit's second page: repaginated at that place
        for (int i = 0; i < 60 && (ReadView.getHtmlIndex() < 1 || ReadView.getPageIndex() < 1); i++) {
            view.turnNextPage();
            ReadTests.await(() -> ReadPageCache.getInstance(2).state == 1 && view.getVisibility() == View.VISIBLE);
        }
        a.findViewById(R.id.read_font_minus).performClick();
        assertEquals(39, prefs.getReadTextSize());
        ReadTests.await(() -> ReadPageCache.getInstance(2).state == 1 && view.getVisibility() == View.VISIBLE);
        // After the repagination the reader stays in the same unit and does not fall back to its
        // first page.
        assertEquals(1, ReadView.getHtmlIndex());
        assertTrue(ReadView.getPageIndex() > 0);

        // a dark theme: background and text colours redrawn
        a.findViewById(R.id.read_menu).performClick();
        ((ViewGroup) panel.findViewById(R.id.theme_lay)).getChildAt(3).performClick();
        panel.findViewById(R.id.close).performClick();
        assertEquals(3, prefs.getReadTheme());
        int color = Color.parseColor(ReadThemes.TEXT_COLORS[3]);
        // Theme 3's background is compared by resource id, and its text colour must reach both the
        // chapter name and the page paint.
        assertEquals(ReadThemes.BACKGROUNDS[3], shadowOf(a.findViewById(R.id.root_view).getBackground()).getCreatedFromResId());
        assertEquals(color, ((TextView) a.findViewById(R.id.chapter_name)).getCurrentTextColor());
        assertEquals(color, ReadConfig.getTextPaint().getColor());

        // night mode from the bottom menu
        a.findViewById(R.id.read_night).performClick();
        assertTrue(prefs.isNightModel());
        assertEquals("日间", ((TextView) a.findViewById(R.id.read_night)).getText().toString());
        // Night mode overrides the theme with the black background and a fixed grey text colour.
        assertEquals(R.drawable.black, shadowOf(a.findViewById(R.id.root_view).getBackground()).getCreatedFromResId());
        assertEquals(Color.parseColor("#bcbfbe"), ReadConfig.getTextPaint().getColor());

        // night off and page turning without animation, from the settings panel
        a.findViewById(R.id.read_menu).performClick();
        // The panel's night switch turns off the mode set from the bottom menu, and the bottom
        // button's label follows.
        panel.findViewById(R.id.night_mode).performClick();
        assertFalse(prefs.isNightModel());
        assertEquals("夜间", ((TextView) a.findViewById(R.id.read_night)).getText().toString());
        a.findViewById(R.id.read_menu).performClick();
        // page_turn_layout opens a choice dialog; choosing item 0 saves turn mode 0.
        panel.findViewById(R.id.page_turn_layout).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        panel.findViewById(R.id.close).performClick();
        assertEquals(0, prefs.getModelOfTurnPage());
        // the book opened again turns its pages without animation
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ReadView again = (ReadView) ReadTests.open(false).findViewById(R.id.read);
        again.turnPreviousPage();
        // Right after turnPreviousPage the view is already idle, which shows that no turn
        // animation is running.
        assertTrue(again.isIdle());
    }

    @Test
    public void settingsPanelShowsWhatTheBottomMenuSet() throws Exception {
        StubServer.start();
        ReadActivity a = ReadTests.open(false);
        ReadView view = (ReadView) a.findViewById(R.id.read);
        ReadTests.tap(view, view.getWidth() / 2f, view.getHeight() - 2);
        a.findViewById(R.id.read_night).performClick();
        // One press of font plus from the starting size gives 19, which the panel must show when
        // it opens.
        a.findViewById(R.id.read_font_plus).performClick();
        a.findViewById(R.id.read_menu).performClick();
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("当前字号：19", ((TextView) panel.findViewById(R.id.size_of_text)).getText().toString());
        // Night mode set from the bottom menu shows up as the panel's exit label, and pressing it
        // clears the preference.
        assertEquals("退出夜间模式", ((TextView) panel.findViewById(R.id.night_mode)).getText().toString());
        panel.findViewById(R.id.night_mode).performClick();
        assertFalse(AppPreferences.getInstance().isNightModel());
    }
}
