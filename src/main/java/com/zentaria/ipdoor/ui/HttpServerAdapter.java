package com.zentaria.ipdoor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.ui.IpdoorSystemConfig.SystemConfigDevice;

import java.util.List;

/**
 * Lists HTTP servers (relay devices) by name and address.
 */
public class HttpServerAdapter extends ArrayAdapter<SystemConfigDevice> {
	private final int resource;

	public HttpServerAdapter(Context context, int resource, List<SystemConfigDevice> devices) {
		super(context, resource, devices);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
		SystemConfigDevice device = getItem(position);
		((TextView) row.findViewById(R.id.http_name)).setText(device.displayName + " (" + device.addr + ")");
		return row;
	}
}
