/*
 * Stand-in for ru.whalemare:sheetmenu (not served): a bottom sheet titled with the title, listing a menu
 * resource's items in a RecyclerView with the given layout manager; a tap calls the click listener, and with
 * auto cancel it also closes the sheet.
 */
package ru.whalemare.sheetmenu;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SheetMenu {

    private final Context context;
    private int titleId;
    private int menuId;
    private boolean autoCancel;
    private RecyclerView.LayoutManager layoutManager;
    private MenuItem.OnMenuItemClickListener click;

    private SheetMenu(Context context) {
        this.context = context;
    }

    public static SheetMenu with(Context context) {
        return new SheetMenu(context);
    }

    public SheetMenu setTitle(int titleId) {
        this.titleId = titleId;
        return this;
    }

    public SheetMenu setMenu(int menuId) {
        this.menuId = menuId;
        return this;
    }

    public SheetMenu setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
        return this;
    }

    public SheetMenu setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        return this;
    }

    public SheetMenu setClick(MenuItem.OnMenuItemClickListener click) {
        this.click = click;
        return this;
    }

    public BottomSheetDialog show() {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        final MenuBuilder menu = new MenuBuilder(context);
        new MenuInflater(context).inflate(menuId, menu);

        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(titleId);
        title.setPadding(32, 32, 32, 16);
        sheet.addView(title);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(layoutManager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView item = new TextView(context);
                item.setGravity(Gravity.CENTER);
                item.setPadding(16, 32, 16, 32);
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final MenuItem item = menu.getItem(position);
                ((TextView) holder.itemView).setText(item.getTitle());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        click.onMenuItemClick(item);
                        if (autoCancel) {
                            dialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return menu.size();
            }
        });
        sheet.addView(list);
        dialog.setContentView(sheet);
        dialog.show();
        return dialog;
    }
}
