/*
 * Collects item titles as TextViews in one vertical LinearLayout, built in the constructor. show
 * wraps that same layout in a new PopupWindow below the anchor, so items must be added before show
 * is called.
 */
package br.com.draroren.ziptaxi;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small popup shown by an anchor view, listing the titles of its items one per line. A touch
 * outside it closes it.
 */
public class QuickAction {

	private Context context;
	private LinearLayout itens;

	public QuickAction(Context context) {
		this.context = context;
		itens = new LinearLayout(context);
		itens.setOrientation(LinearLayout.VERTICAL);
	}

	public void addActionItem(ActionItem action) {
		TextView titulo = new TextView(context);
		titulo.setText(action.getTitle());
		titulo.setTextColor(Color.WHITE);
		// These padding values are raw pixels, not dp, so the rows look tighter on dense screens.
		titulo.setPadding(16, 8, 16, 8);
		itens.addView(titulo);
	}

	public void show(View anchor) {
		// The popup is built around the existing layout. The last argument makes it focusable, so
		// it takes key events, including back, while it is open.
		PopupWindow popup = new PopupWindow(itens, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(anchor);
	}
}
