/*
 * Feeds a list view with one YourBookPanel per book in the stored list, keeping books and panels
 * as parallel lists in the same order. Panels are built lazily by init on the first getView.
 * getView returns the panel itself and watches the parent's measured height to call setSize.
 */
package com.lanvedex.androidapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

class YourBooksAdapter extends BaseAdapter {

    /**
     * books and panels must keep the same length and order: getCount and getItemId read books,
     * while getItem and getView read panels.
     */
    ArrayList<Book> books = null;
    ArrayList<YourBookPanel> panels = new ArrayList<YourBookPanel>();
    ArrayList<View> views = new ArrayList<View>();
    boolean mIsMinimized = false;
    ImageView blurView = null;
    private boolean mHasInit = false, mHasReadYourBooks = false;

    public YourBooksAdapter() {
        mHasReadYourBooks = readYourBooks();
    }

    /**
     * Needs a current ParentActivity. If the list still cannot be read, it returns before setting
     * mHasInit, so the next getView tries again.
     */
    private void init() {
        L.iT("TJYBA", "init");
        blurView = (ImageView) ParentActivity.getCurrentInstance().findViewById(R.id.blur);
        if (!mHasReadYourBooks)
        {
            mHasReadYourBooks = readYourBooks();
            if (!mHasReadYourBooks)
                return;
        }
        // Populate panels
        for (Book b : books) {
            L.iT("TJYBA", "book name = "+b.getTitle());
            YourBookPanel panel = new YourBookPanel(ParentActivity.getCurrentInstance(), b);
            panel.setAdapter(this);
            panels.add(panel);
        }
        mHasInit = true;
    }

    /**
     * Copies the helper's list so changes made here leave it alone; with no list, books becomes
     * empty and false is returned.
     */
    private boolean readYourBooks() {
        if (YourBookHelper.getYourBookList() != null) {
            books = new ArrayList(YourBookHelper.getYourBookList());
            return true;
        } else {
            books = new ArrayList<Book>();
            return false;
        }
    }



    public void cancelAPIRequests() {
        if (panels != null)
            for (YourBookPanel panel : panels) {
                panel.cancelAPIRequets();
            }
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Book getItem(int position) {
        return panels.get(position).getBook();
    }

    /**
     * Besides returning the id, it shows the book's cover as the background of blurView.
     */
    @Override
    public long getItemId(int position) {
        Book b = books.get(position);
        ImageHelper.displayBackground(b.getCoverUrl(), blurView, false, true);
        return b.getBookId();
    }
    int parentHeight = 0;
    /**
     * convertView is ignored because each position has its own panel. Sizing happens when the
     * height is first known or changes: heights 0, 0, 1200, 1200, 1100 size on the third and fifth
     * calls only.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (!mHasInit)
            init();

        L.iT("TJTEST", "parentHeight = "+parentHeight);

        if (parentHeight == 0) {
            parentHeight = parent.getMeasuredHeight();
            if (parentHeight != 0)  {

                panels.get(position).setSize(parent.getMeasuredWidth(), parent.getMeasuredHeight());
            }
        }
        else if (parentHeight != parent.getMeasuredHeight()) {
            panels.get(position).setSize(parent.getMeasuredWidth(), parent.getMeasuredHeight());
            parentHeight = parent.getMeasuredHeight();
        }

        return panels.get(position);
    }

    public void setPausedState(boolean isPaused) {
        // Tell all panels to pause themselves.
        parentHeight = 0;
        if (panels != null)
            for (YourBookPanel panel : panels) {
                panel.setPausedState(isPaused);
            }
    }

    /**
     * contains compares panels by book through YourBookPanel.equals, so an already listed book is
     * not added twice.
     */
    public void modifiedYourBooks(Book book, boolean addition) {
        if (addition) {
            // Add book
            YourBookPanel view = new YourBookPanel(ParentActivity.getCurrentInstance(), book);
            if (!panels.contains(view)) {
                view.setAdapter(this);

                view.redrawCover();
                panels.add(view);
                books.add(book);
            }

        } else {
            // Remove book
            for (YourBookPanel panel : panels) {
                // Breaks right after removing, since going on with a for-each over a changed list
                // would throw ConcurrentModificationException.
                if (book.equals(panel.getBook())) {
                    books.remove(panel.getBook());
                    panels.remove(panel);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void removePanel(YourBookPanel panel) {
        books.remove(panel.getBook());
        panels.remove(panel);
        notifyDataSetChanged();
    }

    public void setParentHeightToZero() {
        this.parentHeight = 0;
    }
}
