package com.obmevik.android.classes;

import java.io.Serializable;

// A PC running the host program, as found on the network or saved in the preferences
public class Host implements Serializable {
	private static final long serialVersionUID = 1L;

	public String IP;
	public int Port;
	public String Version;
	public String Name;
	public String MAC;
}
