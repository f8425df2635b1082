// Stand-in for the host platform's object status: whether a site is in use.
package com.mitebex.apex.model;

public enum Status {
	ACTIVE, INACTIVE
}
