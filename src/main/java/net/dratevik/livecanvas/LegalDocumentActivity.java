/*
 * Shows either the privacy policy or the terms of service in a scrolling page. The intent extra
 * picks the document, its title and its asset file. A fixed header holds a back button that
 * finishes the activity. The asset is read line by line: front matter is skipped, then each
 * non-blank line becomes a heading, a bullet or a body paragraph. A read failure leaves an error
 * line on the page instead.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class LegalDocumentActivity extends Activity {
    static final String EXTRA_DOCUMENT = "legal_document";

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeUi ui = new NativeUi(this);
        getWindow().setStatusBarColor(-262918);
        getWindow().setNavigationBarColor(-262918);
        getWindow().getDecorView().setSystemUiVisibility(0x00002010);
        // Any extra other than exactly "privacy", including a missing extra, falls back to the
        // terms document.
        String type = "privacy".equals(getIntent().getStringExtra(EXTRA_DOCUMENT))
                ? "privacy" : "terms";
        String title = "privacy".equals(type) ? "隐私政策" : "用户协议";
        String assetName = "privacy".equals(type)
                ? "legal/privacy-policy.zh.mdx" : "legal/terms-of-service.zh.mdx";
        LinearLayout root = ui.column();
        root.setBackgroundColor(-262918);
        // Pads the root by the system bar insets so the header and text are not drawn under the
        // bars. API 30 and later use typed insets. Older releases use the deprecated getters, put
        // in a local lambda so the deprecation suppression covers only that declaration.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars =
                        insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                @SuppressWarnings("deprecation")
                Runnable applyLegacyBars = () -> view.setPadding(
                        insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
                applyLegacyBars.run();
            }
            // The insets are returned unchanged rather than consumed.
            return insets;
        });
        setContentView(root);

        LinearLayout header = ui.row();
        header.setPadding(ui.d(18), ui.d(6), ui.d(18), ui.d(6));
        TextView back = ui.button("‹  返回", false, this::finish);
        back.setTextSize(16);
        header.addView(back, new LinearLayout.LayoutParams(ui.d(90), ui.d(48)));
        TextView headerTitle = ui.text(title, 18, -14734041, true);
        headerTitle.setGravity(Gravity.CENTER);
        header.addView(headerTitle, new LinearLayout.LayoutParams(0, ui.d(48), 1));
        // An empty spacer as wide as the back button balances the row (90 + weighted title + 90),
        // so the title sits centred across the full width.
        header.addView(new View(this),
                new LinearLayout.LayoutParams(ui.d(90), 1));
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 gives the scroll view all the height left below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout page = ui.column();
        page.setPadding(ui.d(24), ui.d(24), ui.d(24), ui.d(40));
        scroll.addView(page);

        page.addView(ui.text(title, 28, -14734041, true));
        ui.space(page, 10);
        // The " 内测" suffix is removed from the app name before the subtitle is built.
        page.addView(ui.text(getString(R.string.app_name).replace(" 内测", "") + " · 请阅读后再决定是否同意", 13,
                -9469832, false));
        ui.space(page, 24);

        // Lines up to and including the "};" line are front matter and are skipped.
        boolean metadata = true;
        // The asset is decoded as UTF-8, and try-with-resources closes the reader on every path.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getAssets().open(assetName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (metadata) {
                    // Only a line whose trimmed text is exactly "};" ends the front matter, and
                    // that line is skipped too. If no such line exists, nothing below the subtitle
                    // is rendered.
                    if (line.trim().equals("};")) metadata = false;
                    continue;
                }
                String raw = line.trim();
                if (raw.isEmpty()) continue;
                boolean heading = raw.startsWith("## ");
                boolean bullet = raw.startsWith("- ");
                // For example, "## 1. Scope" becomes the heading "1. Scope" and "- item" becomes
                // "•  item". A line like "##x" with no space stays body text.
                if (heading) raw = raw.substring(3);
                else if (bullet) raw = "•  " + raw.substring(2);
                // Every "**" marker is removed, so bold text shows as plain text while other
                // markup stays literal.
                raw = raw.replace("**", "");
                TextView text = ui.text(raw, heading ? 19 : 15,
                        heading ? -14734041 : -9469832, heading);
                text.setLineSpacing(ui.d(5), 1.12f);
                // A heading gets 16 of space above and 12 below, while body lines get 14 below.
                if (heading) ui.space(page, 16);
                page.addView(text);
                ui.space(page, heading ? 12 : 14);
            }
        } catch (IOException e) {
            // This message is appended after any lines that were already added before the failure.
            page.addView(ui.text("协议内容暂时无法读取，请重新安装应用后再试。", 15,
                    -2075045, false));
        }
    }
}
