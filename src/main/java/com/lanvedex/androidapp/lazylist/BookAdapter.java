/*
 * Turns a shared ArrayList of Book objects into list rows, reusing each recycled row's ViewHolder
 * so child lookups happen once per inflated view. The orientation set before the first getView
 * picks the layout: the brand's vertical row or a horizontal strip item. Both addBook and
 * setListItem change the backing list. addBook leaves the redraw to a later updateData call, while
 * setListItem redraws at once.
 */
package com.lanvedex.androidapp.lazylist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanvedex.androidapp.AudiobooksApp;
import com.lanvedex.androidapp.Book;
import com.lanvedex.androidapp.BrandsEnum;
import com.lanvedex.androidapp.ImageHelper;
import com.lanvedex.androidapp.R;
import com.lanvedex.androidapp.TwoWayListView;

import java.util.ArrayList;

/**
 * Adapts a list of Book objects to rows: vertical rows (browse and search lists) show cover,
 * title, author, duration and release date; horizontal strip items (BookListView) show cover,
 * title and author. A Book with id -1 is the trailing "See All" item, shown with the placeholder
 * cover.
 */
public class BookAdapter extends BaseAdapter {

	/**
	 * Read directly by getCount, getItem and getView, so any change to it needs
	 * notifyDataSetChanged (updateData) before the widget next lays out.
	 */
	private ArrayList<Book> listData;
	private int totalResults = 0;
	private boolean showSeeAll = true;
	/**
	 * Read only when a row is first inflated, so changing it after rows exist leaves recycled rows
	 * in the old layout.
	 */
	private TwoWayListView.Orientation orientation = TwoWayListView.Orientation.VERTICAL;

	/**
	 * Empty adapter, filled with addBook.
	 */
	public BookAdapter(Context context) {
		this(context, new ArrayList<Book>(), context);
	}

	/**
	 * Holds the caller's list itself, so books the caller adds show after notifyDataSetChanged.
	 * Callers pass their activity as both contexts; rows are inflated with the list's own context.
	 */
	public BookAdapter(Context context, ArrayList<Book> books, Context activity) {
		super();
		this.listData = books;
	}

	public void setTotalResults(int total) {
		totalResults = total;
	}

	/**
	 * Appends a row. The "See All" item (a book id not above zero) is left out when showSeeAll is
	 * off.
	 */
	public void addBook(Book book) {
		// Example: after setShowSeeAll(false), a Book with id -1 is dropped and getCount stays the
		// same; with the default true it is appended like any other book.
		if (book.getBookId() <= 0 && !showSeeAll) {
			return;
		}
		listData.add(book);
	}

	public void updateData() {
		notifyDataSetChanged();
	}

	public void setShowSeeAll(boolean show) {
		showSeeAll = show;
	}

	public void setOrientation(TwoWayListView.Orientation orientation) {
		this.orientation = orientation;
	}

	/**
	 * Swaps in a new backing list and redraws at once; later addBook calls append to this new
	 * list.
	 */
	public void setListItem(ArrayList<Book> listData) {
		this.listData = listData;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	/**
	 * The book id; the "See All" item gives -1, which the click handlers treat as "see more".
	 */
	@Override
	public long getItemId(int position) {
		return listData.get(position).getBookId();
	}

	private int getRowLayout() {
		// Any orientation other than HORIZONTAL, including the default VERTICAL, uses the brand's
		// list row.
		if (orientation != TwoWayListView.Orientation.HORIZONTAL) {
			return AudiobooksApp.CURRENT_BRAND.bookListItemLayout;
		}
		// Same choice as BrandsEnum.horizontalBookListItemLayout, which this package cannot read.
		return AudiobooksApp.CURRENT_BRAND == BrandsEnum.AUDIOBOOKS ? R.layout.horizontal_book_list_item
				: R.layout.horizontal_book_list_item_white;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		// A fresh row is inflated with attachToRoot false, since the AdapterView attaches the
		// returned view itself; its children are then cached in the tag.
		if (vi == null) {
			vi = LayoutInflater.from(parent.getContext()).inflate(getRowLayout(), parent, false);

			holder = new ViewHolder();
			holder.cover = (NetworkImageView) vi.findViewById(R.id.book_item_cover);
			holder.title = (TextView) vi.findViewById(R.id.book_item_title);
			holder.author = (TextView) vi.findViewById(R.id.book_item_author);
			holder.duration = (TextView) vi.findViewById(R.id.book_item_duration);
			holder.released = (TextView) vi.findViewById(R.id.book_item_released);
			// The placeholder shows while a cover loads and also when loading fails.
			holder.cover.setDefaultImageResId(R.drawable.placeholder);
			holder.cover.setErrorImageResId(R.drawable.placeholder);
			vi.setTag(holder);
		}
		else {
			holder = (ViewHolder) vi.getTag();
		}

		Book book = listData.get(position);

		// The "See All" item keeps the placeholder; a null URL makes the view show its default.
		holder.cover.setImageUrl(book.getBookId() > 0 ? book.getCoverUrl() : null, ImageHelper.getClassicImageLoader());
		holder.title.setText(book.getListTitle());
		holder.author.setText(book.getAuthor());

		// Only the vertical row has these.
		if (holder.duration != null) {
			holder.duration.setText(book.getDurationInReadable());
		}
		if (holder.released != null) {
			holder.released.setText(book.getPublicationDateShort());
		}

		return vi;
	}

	/**
	 * Child views of one row.
	 */
	static class ViewHolder {
		NetworkImageView cover;
		TextView title;
		TextView author;
		TextView duration;
		TextView released;
	}
}
