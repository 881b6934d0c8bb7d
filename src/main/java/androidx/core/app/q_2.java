package androidx.core.app;

import android.view.View;
import android.widget.LinearLayout;

/** The app's outlined helpers: string joins, LinearLayout children and the LoadResult code names. */
public final class q_2 {
    public static String e(String a, String b) {
        return a + b;
    }

    public static String g(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static void l(int width, int height, LinearLayout parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(width, height));
    }

    /** A stable name for each LoadResult failure code. */
    public static String v(int code) {
        switch (code) {
            case 2: return "NETWORK";
            case 3: return "UNAVAILABLE";
            case 4: return "NOT_FOUND";
            case 5: return "PARSE";
            case 6: return "CANCELLED";
            case 7: return "CHALLENGE";
            default: return "UNKNOWN";
        }
    }
}
