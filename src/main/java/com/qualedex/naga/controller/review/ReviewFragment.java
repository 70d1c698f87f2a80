/*
 * Shows a read-only review list for one form, loaded by the "formID" fragment argument, and sends
 * a tapped row to FormController.editField. onCreateView builds two parallel lists, fields and
 * headerFlags, which the adapter indexes as position-1 because position 0 is a fixed summary
 * header row. Each field row picks one of the RowType layouts, and the inflated view is a
 * ReviewRow that receives its field and header visibility. A FormController listener empties the
 * list when the form completes. The listener is added in onCreateView and removed in
 * onDestroyView.
 */
package com.qualedex.naga.controller.review;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.qualedex.babbage.model.Field;
import com.qualedex.babbage.model.Form;
import com.qualedex.babbage.model.ScaleField;
import com.qualedex.naga.AppController;
import com.qualedex.naga.FormController;
import com.qualedex.naga.R;
import com.qualedex.naga.controller.RtlHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the review list; fields and headerFlags stay index-aligned, and adapter position p maps to
 * index p-1 in both.
 */
public class ReviewFragment extends Fragment
{
	private Form form;
	private ListView listView;
	private ReviewAdapter adapter;
	private List<Field> fields;
	/**
	 * One flag per entry in fields, true only where a section header label should be drawn above
	 * that row.
	 */
	private List<Boolean> headerFlags;
	private FormController.FormListener formListener;
	
	/**
	 * Each constant is one recyclable row layout; the ordinal is the view type reported to the
	 * ListView.
	 */
	private enum RowType
	{
		HEADER,
		TEXT_FIELD,
		BRISTOL_FIELD,
		WONG_BAKER_FIELD,
		MULTI_SELECT_GROUP,
		MULTI_SELECT_OPTION,
		NRS_FIELD,
		VAS_HORIZONTAL_FIELD,
		VAS_VERTICAL_FIELD,
		VAS_BOX_FIELD,
		VAS_BOX_UPDATED_FIELD
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		form = AppController.getInstance().getDatastore().getForm(getArguments().getLong("formID"));

		View v = inflater.inflate(R.layout.review_fragment, container, false);

		listView = (ListView) v.findViewById(R.id.review_list);
		adapter = new ReviewAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 0 is the header row and isEnabled rejects it, so position-1 is never
				// negative here.
				Field field = fields.get(position-1);
				FormController.getInstance().editField(form, field);
			}
		});
		
		// Hidden fields and multi-select options are left out; options are not given rows of their
		// own.
		fields = new ArrayList<Field>();
		for(Field field : form.getFields())
			if(field.isVisible() && field.getFieldType() != Field.Type.MULTI_SELECT_OPTION)
				fields.add(field);

		headerFlags = new ArrayList<Boolean>();
		// Starting from "" means a first field with an empty header shows no header, and a first
		// field with a null header only moves previousHeader to null.
		String previousHeader = "";
		for(Field field : fields)
		{
			String header = field.getHeader();
			boolean showHeader = false;

			// A header is flagged only where it changes from the previous field's header and is
			// non-empty. For headers "A","A","B","" the flags are true,false,true,false.
			if(previousHeader == null ? header != null : !previousHeader.equals(header))
			{
				showHeader = (header != null && header.length()!=0);
				previousHeader = header;
			}
			
			headerFlags.add(showHeader);
		}
		
		formListener = new FormController.FormListener()
		{
			@Override
			public void onFormCompleted(Form form)
			{
				// Clearing fields leaves getCount at 1, so only the header row remains.
				fields.clear();
				adapter.notifyDataSetChanged();
			}
		};
		
		// This listener is removed again in onDestroyView(). Keep the add and the remove paired.
		FormController.getInstance().addListener(formListener);
		
		if(RtlHelper.isRightToLeft()) 
		{	
			RtlHelper.flipHorizontally(v);
		}
		
		return v;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		FormController.getInstance().removeListener(formListener);
	}
	
	private class ReviewAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Returns 0 while fields is still null; otherwise adds one for the header row at
			// position 0.
			if(fields != null)
				return fields.size() + 1;
			
			return 0;
		}

		@Override
		public Object getItem(int position)
		{
			if(position == 0)
				return null;
			
			return fields.get(position-1);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return position != 0;
		}

		@Override
		public int getViewTypeCount()
		{
			// Reporting all 11 row types lets the ListView hand getView only a convertView of the
			// same type, which makes the casts in the helper methods below hold.
			return RowType.values().length;
		}

		@Override
		public int getItemViewType(int position)
		{
			return rowTypeAt(position).ordinal();
		}
		
		private RowType rowTypeAt(int position)
		{
			RowType rowType;
			if(position == 0)
			{
				rowType = RowType.HEADER;
			} 
			else
			{
				Field field = fields.get(position-1);
				
				switch (field.getFieldType())
				{
				case BRISTOL:
					rowType = RowType.BRISTOL_FIELD;
					break;
				case WONG_BAKER:
					rowType = RowType.WONG_BAKER_FIELD;
					break;
				case NRS:
					rowType = RowType.NRS_FIELD;
					break;
				case VAS:
					// VAS fields are cast to ScaleField; HORIZONTAL gets the horizontal layout and
					// any other orientation gets the vertical one.
					rowType = ((ScaleField) field).getOrientation() == ScaleField.Orientation.HORIZONTAL
							? RowType.VAS_HORIZONTAL_FIELD
							: RowType.VAS_VERTICAL_FIELD;
					break;
				case VAS_BOX:
					rowType = RowType.VAS_BOX_FIELD;
					break;
				case VAS_BOX_UPDATED:
					rowType = RowType.VAS_BOX_UPDATED_FIELD;
					break;
				case MULTI_SELECT_GROUP:
					rowType = RowType.MULTI_SELECT_GROUP;
					break;
				case MULTI_SELECT_OPTION:
					rowType = RowType.MULTI_SELECT_OPTION;
					break;
				// Any other field type falls back to the plain text row.
				default:
					rowType = RowType.TEXT_FIELD;
					break;
				}
			}
			return rowType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			RowType rowType = rowTypeAt(position);
			Field field = null;
			boolean headerVisible = false;
			
			// Only field rows read a field and a header flag; the header row has neither.
			if(rowType != RowType.HEADER)
			{
				field = (Field) getItem(position);
				headerVisible = headerFlags.get(position-1);
			}
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
			
			switch (rowType)
			{
			case HEADER:
				view = headerView(convertView, inflater, parent);
				// Returns early because the header row is not a ReviewRow and takes no field.
				return view;
			case TEXT_FIELD:
				view = textFieldView(convertView, inflater, parent);
				break;
			case BRISTOL_FIELD:
				view = bristolFieldView(convertView, inflater, parent);
				break;
			case WONG_BAKER_FIELD:
				view = wongBakerFieldView(convertView, inflater, parent);
				break;
			case NRS_FIELD:
			case VAS_HORIZONTAL_FIELD:
			case VAS_VERTICAL_FIELD:
				view = scaleFieldView(rowType, convertView, inflater, parent);
				break;
			case VAS_BOX_FIELD:
				view = vasBoxFieldView(convertView, inflater, parent);
				break;
			case VAS_BOX_UPDATED_FIELD:
				view = vasBoxUpdatedFieldView(convertView, inflater, parent);
				break;
			case MULTI_SELECT_GROUP:
				view = multiSelectGroupView(convertView, inflater, parent);
				break;
			default:
				view = textFieldView(convertView, inflater, parent);
				break;
			}
			
			// Every non-header helper returns a ReviewRow, so this cast holds for all field row
			// types.
			ReviewRow reviewRow = (ReviewRow) view;
			
			reviewRow.setField(field);
			reviewRow.setHeaderVisible(headerVisible);
			
			return view;
		}

		/**
		 * Reuses convertView when given; only inflates review_header_row when there is nothing to
		 * recycle.
		 */
		private View headerView(View convertView, LayoutInflater inflater, ViewGroup parent)
		{
			View headerView = convertView;
			
			if(headerView == null)
				headerView = inflater.inflate(R.layout.review_header_row, parent, false);
			
			return headerView;
		}
		
		private ReviewRow textFieldView(View convertView, LayoutInflater inflater, ViewGroup parent)
		{
			ReviewRow view = (ReviewRow) convertView;
			
			if(view == null)
				view = (ReviewRow) inflater.inflate(R.layout.text_review_row, parent, false);
			
			return view;
		}
		
		private ReviewRow bristolFieldView(View convertView, LayoutInflater inflater, ViewGroup parent)
		{
			ReviewRow view = (ReviewRow) convertView;
			
			if(view == null)
				view = (ReviewRow) inflater.inflate(R.layout.bristol_review_row, parent, false);
			
			return view;
		}
		
		private ReviewRow wongBakerFieldView(View convertView, LayoutInflater inflater, ViewGroup parent)
		{
			ReviewRow view = (ReviewRow) convertView;
			
			if(view == null)
				view = (ReviewRow) inflater.inflate(R.layout.wong_baker_review_row, parent, false);
			
			return view;
		}
		
		private ReviewRow scaleFieldView(RowType rowType, View convertView, LayoutInflater inflater, ViewGroup parent)
		{
			ReviewRow view = (ReviewRow) convertView;
			
			if(view == null)
			{
				// getView calls this only for NRS, horizontal VAS and vertical VAS rows, so one of
				// the three cases always sets the layout.
				int layout = -1;
				switch (rowType)
				{
				case NRS_FIELD:
					layout = R.layout.nrs_scale_review_row;
					break;
				case VAS_HORIZONTAL_FIELD:
					layout = R.layout.vas_horizontal_scale_review_row;
					break;
				case VAS_VERTICAL_FIELD:
					layout = R.layout.vas_vertical_scale_review_row;
					break;
				default:
					break;
				}
				view = (ReviewRow) inflater.inflate(layout, parent, false);
			}
			
			return view;
		}
		
		private ReviewRow vasBoxFieldView(View convertView, LayoutInflater inflater, ViewGroup parent)
		{
			ReviewRow view = (ReviewRow) convertView;
			
			if(view == null)
				view = (ReviewRow) inflater.inflate(R.layout.vas_box_scale_review_row, parent, false);
			
			return view;
		}
		
		private ReviewRow vasBoxUpdatedFieldView(View convertView, LayoutInflater inflater, ViewGroup parent)
		{
			ReviewRow view = (ReviewRow) convertView;
			
			if(view == null)
				view = (ReviewRow) inflater.inflate(R.layout.vas_box_scale_updated_review_row, parent, false);
			
			return view;
		}
		
		/**
		 * The return type requires MultiSelectReviewRow to be a ReviewRow, so getView can set its
		 * field like any other row.
		 */
		private ReviewRow multiSelectGroupView(View convertView, LayoutInflater inflater, ViewGroup parent)
		{
			MultiSelectReviewRow view = (MultiSelectReviewRow) convertView;
			
			if(view == null)
				view = (MultiSelectReviewRow) inflater.inflate(R.layout.multi_select_review_row, parent, false);
			
			return view;
		}
	}
}
