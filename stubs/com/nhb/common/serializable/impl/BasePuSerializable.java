// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.serializable.impl;

import com.nhb.common.serializable.PuSerializable;

public abstract class BasePuSerializable implements PuSerializable {
}
