/*
 * Shows the progress of an app update as a small floating badge, and asks the user through
 * dialogs, driven by the listener callbacks it implements. onFoundNewVersion asks whether to
 * update and blocks the calling thread until a button is pressed. onDownloadStart resets the
 * counters and attaches the view, while onDownloadProgress and onDownloadComplete store byte
 * counts or the downloaded file path and request a redraw. onDraw shows a progress line until a
 * file path is stored, then an install prompt, and a tap hands that file to
 * VersionUpdate.installAPK. setGidType should be called before any text is built, or the
 * simplified Chinese fallbacks are used.
 */
package com.lanrinex.tdzmclient.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lanrinex.tdzmclient.MainActivity;
import com.lanrinex.tdzmclient.MainActivity.GidType;
import com.lanrinex.tdzmclient.UIThreadSynter;

public class VersionUpdateView extends View implements VersionUpdateListener {
    /**
     * Locale selector read by every text getter; while it is null or matches none of the six
     * checked values, each getter returns its simplified Chinese fallback.
     */
    public MainActivity.GidType m_GidType;
    public void setGidType(MainActivity.GidType type) {
        m_GidType = type;
    }
    /**
     * Fixed 260 by 50 box used as the requested size in show() and as the area for drawing and
     * centering in onDraw.
     */
    private final static RectF ViewBounds =  new RectF(0, 0, 260, 50);
    private Activity mActivity;
    private Paint mPaint;
    /**
     * Computed once on the first draw; added to a y value so the text is vertically centered on
     * that y rather than sitting on it as a baseline.
     */
    private float mFontOffsetY;
    /**
     * Written by the download callbacks, which may run off the UI thread, and read in onDraw after
     * postInvalidate.
     */
    private long mBytesLoaded;
    /**
     * Divisor for the percentage in onDraw.
     */
    private long mBytesTotal;
    /**
     * Path of the finished download; once non-null, drawing switches to the install prompt and
     * touches start the install.
     */
    private String mWaitInstallAPK = null;

    public VersionUpdateView(Activity activity) {
        super(activity);
        mActivity = activity;
    }
    // show tips view
    public void show() {
        // Captured so the Runnable can pass the view itself, since "this" inside the anonymous
        // class is the Runnable.
        VersionUpdateView self = this;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // A parent means the view was already added, so later calls do not add it a second
                // time.
                if (VersionUpdateView.this.getParent() == null) {
                    WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
                    wmParams.type = WindowManager.LayoutParams.TYPE_PHONE; // PHONE
                    wmParams.format = PixelFormat.RGBA_8888;
                    // Asks for a window that neither takes focus nor receives touches, anchored at
                    // the top-left corner with the box's size.
                    wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    wmParams.gravity = Gravity.LEFT | Gravity.TOP;
                    wmParams.x = 0;
                    wmParams.y = 0;
                    wmParams.width  = (int)ViewBounds.width();
                    wmParams.height = (int)ViewBounds.height();
                    mActivity.addContentView(self, wmParams);
                }
            }
        });
    }

    /**
     * Like every text getter here, compares m_GidType against six locales in turn, and zh_TW and
     * zh_HK share the same traditional Chinese text.
     */
    public String getInstallText() {
        if (m_GidType == GidType.zh_CN) {
            return "点击安装更新";
        } else if (m_GidType == GidType.zh_TW) {
            return "點擊安裝更新";
        } else if (m_GidType == GidType.zh_HK) {
            return "點擊安裝更新";
        } else if (m_GidType == GidType.ko_KR) {
            return "업데이트에게 설치를 클릭";
        }else if (m_GidType == GidType.vn_VN) {
            return "Nhấp vào Cài đặt cập nhật";
        }else if (m_GidType == GidType.en_AS){
            return "Click to install updates";
        }
        return "点击安装更新";
    }

    public String getDownLoadText() {
        if (m_GidType == GidType.zh_CN) {
            return "下载更新";
        } else if (m_GidType == GidType.zh_TW) {
            return "下載更新";
        } else if (m_GidType == GidType.zh_HK) {
            return "下載更新";
        } else if (m_GidType == GidType.ko_KR) {
            return "업데이트 다운로드";
        }else if (m_GidType == GidType.vn_VN) {
            return "tải về các bản cập nhật";
        }else if (m_GidType == GidType.en_AS){
            return "Download Updates";
        }
        return "下载更新";
    }

    protected void onDraw(Canvas canvas) {
        // Paint and font offset are created lazily on the first draw and reused after that.
        if (mPaint == null) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setTextSize(20);
            Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
            float fontHeight = fontMetrics.bottom - fontMetrics.top;
            // Example: top = -19 and bottom = 5 give height 24 and offset 24/2 - 5 = 7, so with
            // the +24 below the baseline lands at 31 in the 50-high box.
            mFontOffsetY = fontHeight/2 - fontMetrics.bottom;
        }
        // draw background
        mPaint.setStyle(Paint.Style.FILL);
        // Alpha 0xC0 is 192 of 255, roughly 75% opaque black.
        mPaint.setColor(0xC0000000); // 75%
        canvas.drawRoundRect(ViewBounds, 4, 4, mPaint);
        // draw text
        String text = null;
        if (mWaitInstallAPK != null) {
            text = getInstallText();
            mPaint.setColor(Color.GREEN);
        } else {
            // Example: 3,145,728 of 10,485,760 bytes renders the download label followed by
            // "3M/10M(30%)"; the percentage uses integer division and so truncates.
            text = getDownLoadText() + sizeToStr(mBytesLoaded) + "/"+sizeToStr(mBytesTotal)+"(" + String.valueOf(mBytesLoaded*100/mBytesTotal)+"%)";
            mPaint.setColor(Color.WHITE);
        }
        // Centers horizontally by subtracting the measured text width from 260 and halving the
        // rest.
        float offsetX = (ViewBounds.width() - mPaint.measureText(text)) / 2;
        canvas.drawText(text, offsetX, mFontOffsetY + 24, mPaint);
    }

    public String getUpdateTitle(){
        if (m_GidType == GidType.zh_CN) {
            return "游戏更新";
        } else if (m_GidType == GidType.zh_TW) {
            return "遊戲更新";
        } else if (m_GidType == GidType.zh_HK) {
            return "遊戲更新";
        } else if (m_GidType == GidType.ko_KR) {
            return "게임 업데이트";
        }else if (m_GidType == GidType.vn_VN) {
            return "trò chơi cập nhật";
        }else if (m_GidType == GidType.en_AS){
            return "Game Updates";
        }
        return "游戏更新";
    }

    public String getGameUpdateContent(){
        if (m_GidType == GidType.zh_CN) {
            return "若自动安装不成功，请手动安装SD卡中";
        } else if (m_GidType == GidType.zh_TW) {
            return "若自動安裝不成功，請手動安裝SD卡中";
        } else if (m_GidType == GidType.zh_HK) {
            return "若自動安裝不成功，請手動安裝SD卡中";
        } else if (m_GidType == GidType.ko_KR) {
            return "자동 설치에 실패하면, 수동 SD 카드보기 설치";
        }else if (m_GidType == GidType.vn_VN) {
            return "Nếu việc cài đặt tự động không thành công, tự cài đặt các thẻ SD";
        }else if (m_GidType == GidType.en_AS){
            return "If the automatic installation is unsuccessful, manually install the SD card";
        }
        return "若自动安装不成功，请手动安装SD卡中";
    }

    public String getConfirmText(){
        if (m_GidType == GidType.zh_CN) {
            return "确定";
        } else if (m_GidType == GidType.zh_TW) {
            return "確定";
        } else if (m_GidType == GidType.zh_HK) {
            return "確定";
        } else if (m_GidType == GidType.ko_KR) {
            return "결정";
        }else if (m_GidType == GidType.vn_VN) {
            return "xác định";
        }else if (m_GidType == GidType.en_AS){
            return "Confirm";
        }
        return "确定";
    }
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mWaitInstallAPK != null) {
                VersionUpdate.installAPK(getContext(), mWaitInstallAPK);
                // After starting the installer, shows a notice that cannot be dismissed without
                // pressing the button, naming the APK by the part of the path after its last
                // slash. Its button has no listener, so pressing it only closes the dialog.
                new AlertDialog.Builder(mActivity)
                        .setTitle(getUpdateTitle())
                        .setMessage(getGameUpdateContent() + mWaitInstallAPK.substring(mWaitInstallAPK.lastIndexOf("/") + 1))
                        .setCancelable(false)
                        .setPositiveButton(getConfirmText(), null)
                        .show();
            }
        }
        return true;
    }

    public String getVersonContent(){
        if (m_GidType == GidType.zh_CN) {
            return "发现新版本，是否开始更新？";
        } else if (m_GidType == GidType.zh_TW) {
            return "發現新版本，是否開始更新？";
        } else if (m_GidType == GidType.zh_HK) {
            return "發現新版本，是否開始更新？";
        } else if (m_GidType == GidType.ko_KR) {
            return "업데이트를 시작할지 여부를, 새 버전을 발견?";
        }else if (m_GidType == GidType.vn_VN) {
            return "Khám phá phiên bản mới, cho dù để bắt đầu cập nhật?";
        }else if (m_GidType == GidType.en_AS){
            return "Discover the new version, whether to start the updates?";
        }
        return "发现新版本，是否开始更新？";
    }

    public String getBeginUpdate(){
        if (m_GidType == GidType.zh_CN) {
            return "开始更新";
        } else if (m_GidType == GidType.zh_TW) {
            return "開始更新";
        } else if (m_GidType == GidType.zh_HK) {
            return "開始更新";
        } else if (m_GidType == GidType.ko_KR) {
            return "업데이트에게 시작";
        }else if (m_GidType == GidType.vn_VN) {
            return "bắt đầu Cập nhật";
        }else if (m_GidType == GidType.en_AS){
            return "Start updates";
        }
        return "开始更新";
    }

    public String getCancelUpdate(){
        if (m_GidType == GidType.zh_CN) {
            return "以后再说";
        } else if (m_GidType == GidType.zh_TW) {
            return "以後再說";
        } else if (m_GidType == GidType.zh_HK) {
            return "以後再說";
        } else if (m_GidType == GidType.ko_KR) {
            return "나중에";
        }else if (m_GidType == GidType.vn_VN) {
            return "ngày sau đó";
        }else if (m_GidType == GidType.en_AS){
            return "Do it later";
        }
        return "以后再说";
    }

    // asks the user on the UI thread and blocks until a button is pressed
    public boolean onFoundNewVersion(String versionName, String releaseDate) {
        // Both flags are set by the dialog buttons on the UI thread and polled below; confirmed
        // marks that an answer exists, and result records which button was pressed.
        final VersionUpdate.OverlapedBoolean result = new VersionUpdate.OverlapedBoolean();
        final VersionUpdate.OverlapedBoolean confirmed = new VersionUpdate.OverlapedBoolean();
        UIThreadSynter synter = new UIThreadSynter(mActivity);
        synter.run(new Runnable() {
            public void run() {
                // Non-cancelable, so back-press cannot close the dialog without one of the two
                // listeners setting confirmed.
                new AlertDialog.Builder(mActivity)
                        .setTitle(getUpdateTitle())
                        .setMessage(getVersonContent())
                        .setCancelable(false)
                        .setPositiveButton(getBeginUpdate(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                result.value = true;
                                confirmed.value = true;
                            }
                        })
                        .setNegativeButton(getCancelUpdate(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                result.value = false;
                                confirmed.value = true;
                            }
                        })
                        .show();
            }
        });
        // Polls every 10 ms. This method must not be called on the UI thread, because the button
        // clicks are delivered there and the loop would then never see confirmed change.
        while (confirmed.value == false) {
            SystemClock.sleep(10);
        }
        return result.value;
    }

    public void onDownloadStart(final String packageUrl, long bytesTotal) {
        // Progress is reset before attaching so that the first draw shows 0 of the new total.
        mBytesLoaded = 0;
        mBytesTotal = bytesTotal;
        show();
    }

    public void onDownloadProgress(String packageUrl, long bytesLoaded, long bytesTotal) {
        mBytesLoaded = bytesLoaded;
        mBytesTotal = bytesTotal;
        // postInvalidate is used because it can be called from any thread, unlike invalidate.
        postInvalidate();
    }

    public void onDownloadComplete(String packageUrl, String targetFile) {
        // Forces the count to 100% even if the last progress callback reported less; storing the
        // path then switches onDraw into install mode.
        mBytesLoaded = mBytesTotal;
        mWaitInstallAPK = targetFile;
        postInvalidate();
    }
    // to string
    private String sizeToStr(long sizeInBytes) {
        // Picks the largest power-of-1024 unit that the size reaches and truncates. For example,
        // 1,572,864 bytes (1.5 MiB) prints "1M", and 1023 prints "1023B".
        if (sizeInBytes >= 1024L * 1024 * 1024 * 1024) {
            return String.valueOf(sizeInBytes / (1024L * 1024 * 1024 * 1024)) +"T";
        }
        if (sizeInBytes >= 1024L * 1024 * 1024) {
            return String.valueOf(sizeInBytes / (1024L * 1024 * 1024)) +"G";
        }
        if (sizeInBytes >= 1024L * 1024) {
            return String.valueOf(sizeInBytes / (1024L * 1024)) +"M";
        }
        if (sizeInBytes >= 1024L) {
            return String.valueOf(sizeInBytes / (1024L)) +"K";
        }
        return String.valueOf(sizeInBytes) +"B";
    }
}
