/*
 * Renders the ProductItem entries held by a PagingAdaptor as rows showing a name, a description
 * and an optional icon. The drop-down view reuses the same row, so a spinner shows products the
 * same way as a list.
 */
package com.welvinor.slauncher.android.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvinor.googlepay.ProductItem;
import com.welvinor.slauncher.R;
import com.welvinor.slauncher.android.social.Connection;
import com.welvinor.slauncher.data.PagingAdaptor;

public class ProductAdapter extends PagingAdaptor<ProductItem>
{   
    /**
     * Hands context, connection and handler to the paging base class unchanged.
     */
    public ProductAdapter(Context context, Connection connection, Handler handler)
    {
      super(context, connection, handler);
    }
    
    @Override
    public View getDropDownView (int position, View convertView, ViewGroup parent)
    {
        return getView(position, convertView, parent);
    }
    
    @Override 
    public View getView (int position, View convertView, ViewGroup parent)
    {
        View       viewRow;
        ProductItem item;
        
        viewRow = convertView;
        // A recycled row is reused as is, and the layout is inflated only when there is none.
        if (convertView == null) 
        {
            viewRow = mInflater.inflate(R.layout.sgame_product_item, null);
        }
        
        item                = this.getItem (position);    
        TextView tvName     = (TextView)  viewRow.findViewById (R.id.product_name);
        tvName.setText (item.productName);
        TextView tvDesc     = (TextView)  viewRow.findViewById (R.id.product_desc);
        tvDesc.setText (item.productDesc);
        
        // A productImg of zero means no image, and then the icon view is not touched.
        if(item.productImg != 0)
        {
            ImageView img       = (ImageView)  viewRow.findViewById (R.id.product_icon);
            img.setBackgroundResource(item.productImg);
        }
        
        return viewRow;
    }
}
