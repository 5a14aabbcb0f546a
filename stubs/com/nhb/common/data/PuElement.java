// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.data;

/**
 * The common type of PuValue, PuArray and PuObject.
 */
public interface PuElement {
}
