/*
 * Builds the license dialogs and hands a typed code to the activation flow. show() lists the
 * current status, a code field and a price list, while showNeedLicense() explains the free-tier
 * limit and leads into showInputDialog(). Both code-entry dialogs trim the input, stop with a
 * toast when it is empty, and otherwise call doActivate. doActivate runs LicenseManager.activate
 * on a worker thread behind a progress dialog the user cannot cancel, then posts a result toast to
 * the main looper. Every method is static and no state is kept between calls.
 */
package com.lorvalix.songbook.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class LicenseDialog {

    public static void show(Context context, LicenseManager licenseManager) {
        // The status is read once, when the dialog is built, so the text stays the same while the
        // dialog is open, even after an activation.
        String statusText = licenseManager.getStatusText();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("许可管理");

        // 构建自定义布局
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in dp and converted for the screen density, so at density 2.0 the 20dp
        // becomes 40 pixels.
        int dp20 = dpToPx(context, 20);
        layout.setPadding(dp20, dp20, dp20, dp20);

        // 状态文本
        TextView tvStatus = new TextView(context);
        tvStatus.setText("当前状态：" + statusText);
        tvStatus.setTextSize(15);
        layout.addView(tvStatus);

        // 分割说明
        TextView tvHint = new TextView(context);
        tvHint.setText("\n请输入激活码：");
        tvHint.setTextSize(14);
        layout.addView(tvHint);

        // 输入框（放在叙述文字下方）
        final EditText etCode = new EditText(context);
        etCode.setHint("请输入激活码");
        etCode.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 8dp top margin applies only to the code field, which separates it from the hint text
        // above.
        lp.topMargin = dpToPx(context, 8);
        layout.addView(etCode, lp);

        TextView tvPrices = new TextView(context);
        tvPrices.setText("\n许可类型及价格：\n• 1年许可（18元）\n• 3年许可（38元）\n• 终身许可（68元）\n\n请联系开发者获取激活码");
        tvPrices.setTextSize(12);
        tvPrices.setTextColor(0xFF888888);
        layout.addView(tvPrices);

        builder.setView(layout);
        // The code is trimmed before the empty check, so input made only of spaces gets the toast
        // and starts no activation.
        builder.setPositiveButton("激活", (dialog, which) -> {
            String code = etCode.getText().toString().trim();
            if (code.isEmpty()) {
                Toast.makeText(context, "请输入激活码", Toast.LENGTH_SHORT).show();
                return;
            }
            doActivate(context, licenseManager, code);
        });
        // A null listener means the button only dismisses the dialog.
        builder.setNegativeButton("关闭", null);
        builder.show();
    }

    /**
     * 显示需要购买的提示
     * 跳转到输入激活码对话框
     */
    public static void showNeedLicense(Context context, LicenseManager licenseManager) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("免费版限制");
        builder.setMessage(
                "免费版只能访问第一个歌本的前50首歌曲。\n\n" +
                "激活后可访问所有歌本的所有歌曲。\n\n" +
                "许可类型及价格：\n" +
                "• 1年许可（18元）\n" +
                "• 3年许可（38元）\n" +
                "• 终身许可（68元）\n\n" +
                "请联系开发者获取激活码"
        );
        // This chains into the plain code-entry dialog, which runs the same validation and
        // activation path as show().
        builder.setPositiveButton("输入激活码", (dialog, which) -> {
            showInputDialog(context, licenseManager);
        });
        builder.setNegativeButton("稍后再说", null);
        builder.show();
    }

    /**
     * This is the same input flow as show() but without the status line or the price list.
     */
    private static void showInputDialog(Context context, LicenseManager licenseManager) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("输入激活码");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int dp20 = dpToPx(context, 20);
        layout.setPadding(dp20, dp20, dp20, dp20);

        final EditText etCode = new EditText(context);
        etCode.setHint("请输入激活码");
        etCode.setSingleLine(true);
        layout.addView(etCode);

        builder.setView(layout);
        builder.setPositiveButton("激活", (dialog, which) -> {
            String code = etCode.getText().toString().trim();
            if (code.isEmpty()) {
                Toast.makeText(context, "请输入激活码", Toast.LENGTH_SHORT).show();
                return;
            }
            doActivate(context, licenseManager, code);
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private static void doActivate(Context context, LicenseManager licenseManager, String code) {
        // 显示加载提示
        ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage("正在连接激活服务器...");
        // The dialog cannot be cancelled, so it stays up until the posted runnable below dismisses
        // it after activate returns.
        pd.setCancelable(false);
        pd.show();

        // activate does blocking HTTP I/O, and Android rejects network calls on the main thread,
        // so the call runs on its own thread.
        new Thread(() -> {
            int result = licenseManager.activate(context, code);
            // The message is read on the same worker thread right after activate, before the UI
            // runnable runs.
            String serverMsg = licenseManager.getLastServerMsg();
            // The dismiss and the toasts touch views, so they are posted to the main looper
            // instead of running on the worker thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                pd.dismiss();
                switch (result) {
                    case LicenseManager.LICENSE_YEARLY_1:
                        Toast.makeText(context, "1年许可激活成功！", Toast.LENGTH_LONG).show();
                        break;
                    case LicenseManager.LICENSE_YEARLY_3:
                        Toast.makeText(context, "3年许可激活成功！", Toast.LENGTH_LONG).show();
                        break;
                    case LicenseManager.LICENSE_LIFETIME:
                        Toast.makeText(context, "终身许可激活成功！", Toast.LENGTH_LONG).show();
                        break;
                    // -1 is what activate returns on a network or other exception failure; 0 and
                    // any other value fall to the default branch, which shows the server message.
                    case -1:
                        Toast.makeText(context, "网络错误：无法连接激活服务器，请检查网络后重试", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(context, "激活失败：" + serverMsg, Toast.LENGTH_LONG).show();
                        break;
                }
            });
        }).start();
    }

    /**
     * Uses the current display metrics and truncates toward zero, so a result of 52.5 pixels
     * becomes 52.
     */
    private static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
