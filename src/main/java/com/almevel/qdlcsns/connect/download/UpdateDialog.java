/*
 * Wraps a Dialog built from item_update_dialog, with a version title, a message and up to two
 * buttons. builder() must be called right after the constructor, because it creates the views and
 * the Dialog that every setter uses. The setters return this for chaining and only record which
 * buttons were asked for. show() then runs setCardBgLayout, which reveals those buttons and picks
 * their backgrounds, so the buttons stay hidden until show(). A button click runs the caller's
 * listener first and then closes the dialog.
 */
package com.almevel.qdlcsns.connect.download;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.support.v7.widget.CardView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.almevel.qdlcsns.R;

/**
 * 更新dialog
 */
public class UpdateDialog {
    private Context mContext;
    private Dialog mDialog;
    private CardView mCardBgLayout;
    private TextView mDialogMsg;
    private Button mBtnNeg;
    private Button mBtnPos;
    /**
     * These flags are set by the button setters and read only in setCardBgLayout.
     */
    private boolean showPosBtn = false;
    private boolean showNegBtn = false;
    private final Display mDefaultDisplay;
    private TextView mTvVersion;
    private View mMiddleView;

    public UpdateDialog(Context mContext) {
        this.mContext = mContext;
        WindowManager mWindowManage = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mDefaultDisplay = mWindowManage.getDefaultDisplay();
    }

    public UpdateDialog builder() {
        View mView = LayoutInflater.from(mContext).inflate(R.layout.item_update_dialog, null);
        mCardBgLayout = mView.findViewById(R.id.card_layout);
        mDialogMsg = mView.findViewById(R.id.dialg_msg_tv);
        // setFlags replaces every paint flag, leaving only anti-aliasing.
        mDialogMsg.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        mBtnNeg = mView.findViewById(R.id.btn_neg);
        // Both buttons and the divider start hidden, and setCardBgLayout shows the ones that were
        // requested.
        mBtnNeg.setVisibility(View.GONE);
        mBtnPos = mView.findViewById(R.id.btn_pos);
        mBtnPos.setVisibility(View.GONE);
        mTvVersion = mView.findViewById(R.id.tv_version);
        mMiddleView = mView.findViewById(R.id.middle_view);
        mMiddleView.setVisibility(View.GONE);
        mDialog = new Dialog(mContext, R.style.AlertDialogStyle);
        mDialog.setContentView(mView);
        return this;
    }

    public UpdateDialog setMSG(String mMSG) {
        // Only the empty string is swapped for the default text; any other value is shown as
        // given.
        if ("".equals(mMSG)) {
            mDialogMsg.setText("内容");
        } else {
            mDialogMsg.setText(mMSG);
        }
        return this;
    }

    public UpdateDialog setTitle(String mMSG) {
        if ("".equals(mMSG)) {
            mTvVersion.setText("发现新版本");
        } else {
            mTvVersion.setText(mMSG);
        }
        return this;
    }

    public UpdateDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        return this;
    }

    public UpdateDialog setPositiveButton(String text, final View.OnClickListener mListener) {
        showPosBtn = true;
        // A null or empty label falls back to the default; the null check is needed because
        // "".equals(null) is false.
        if ("".equals(text) || text == null) {
            mBtnPos.setText("确定");
        } else {
            mBtnPos.setText(text);
        }
        // The wrapper closes the dialog after the caller's listener, so the listener does not need
        // to dismiss it itself.
        mBtnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v);
                }
                mDialog.dismiss();
            }
        });
        return this;
    }

    public UpdateDialog setNegativeButton(String text, final View.OnClickListener mListener) {
        showNegBtn = true;
        if ("".equals(text) || text == null) {
            mBtnNeg.setText("取消");
        } else {
            mBtnNeg.setText(text);
        }
        mBtnNeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v);
                }
                // cancel() also fires any listener set through setOnCanceableListener before the
                // dialog is dismissed.
                mDialog.cancel();
                mDialog.dismiss();
            }
        });
        return this;
    }

    /**
     * Picks a layout from the two flags: both buttons get the left and right backgrounds with the
     * divider shown between them, while a single button gets the single background.
     */
    public void setCardBgLayout() {
        // If no button was requested, a default confirm button is shown that only closes the
        // dialog.
        if (!showNegBtn && !showPosBtn) {
            mBtnPos.setText("确定");
            mBtnPos.setVisibility(View.VISIBLE);
            mBtnPos.setBackgroundResource(R.drawable.alertdialog_single_selector);
            mBtnPos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }
        if (showPosBtn && showNegBtn) {
            mBtnPos.setVisibility(View.VISIBLE);
            mBtnPos.setBackgroundResource(R.drawable.alertdialog_right_selector);
            mMiddleView.setVisibility(View.VISIBLE);
            mBtnNeg.setVisibility(View.VISIBLE);
            mBtnNeg.setBackgroundResource(R.drawable.alertdialog_left_selector);
        }
        if (showPosBtn && !showNegBtn) {
            mBtnPos.setVisibility(View.VISIBLE);
            mBtnPos.setBackgroundResource(R.drawable.alertdialog_single_selector);
        }
        if (!showPosBtn && showNegBtn) {
            mBtnNeg.setVisibility(View.VISIBLE);
            mBtnNeg.setBackgroundResource(R.drawable.alertdialog_single_selector);
        }
    }

    public void show() {
        // The layout must be fixed before showing, or the requested buttons would stay hidden.
        setCardBgLayout();
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public void cancel() {
        mDialog.cancel();
    }

    public void setDismissListener(DialogInterface.OnDismissListener mDismissListener) {
        mDialog.setOnDismissListener(mDismissListener);
    }

    /**
     * Runs when the dialog is cancelled, either by the back key when it is cancelable or by the
     * negative button.
     */
    public void setOnCanceableListener(DialogInterface.OnCancelListener mOnCanceableListener) {
        mDialog.setOnCancelListener(mOnCanceableListener);
    }
}
