/*
 * Integer codes ApiTypeMapper assigns to message classes; none is 0, its unknown-class result.
 */
package gaia.ams.v5.api.statics;

public interface ApiType {

	int DIRECT = 1;
	int HZ = 2;
	int LOG = 3;
}
