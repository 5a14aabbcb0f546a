/*
 * Checks that an asset key is the account id's bytes followed by the type's four bytes, and that
 * both AmsUtils and AssetVO take the account and type back out of such a key.
 */
package gaia.ams.v5.vo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nhb.common.utils.UUIDUtils;

import gaia.ams.v5.utils.AmsConsts;
import gaia.ams.v5.utils.AmsUtils;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The 20-byte asset key: the 16-byte account id, then the type.
 */
class AssetKeyTest {

	/**
	 * A fresh random account is used on each run, because the tests depend only on it coming back
	 * unchanged, not on its value.
	 */
	private static final byte[] ACCOUNT = UUIDUtils.uuidToBytes(UUID.randomUUID());

	@Test
	void amsUtilsCombinesAndSplitsTheKey() {
		byte[] key = AmsUtils.combineAccountIdAndType(ACCOUNT, 0x01020304);

		assertEquals(AmsConsts.ID_KEY_LENGTH, key.length);
		// The type 0x01020304 must land in bytes 16 to 19, high byte first, so the type is stored
		// big-endian right after the account bytes.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOfRange(key, 16, 20));
		Object[] parts = AmsUtils.extractAccountIdAndType(key);
		assertArrayEquals(ACCOUNT, (byte[]) parts[0]);
		// The type is compared as a boxed Integer against an Object, so the test fails if
		// extractAccountIdAndType returns the type as a Long.
		assertEquals(0x01020304, parts[1]);
	}

	@Test
	void assetVOParsesAccountAndTypeFromTheKeyItWasGiven() {
		AssetVO other = new AssetVO(UUIDUtils.uuidToBytes(UUID.randomUUID()), 1);
		// The AssetVO starts with a different random account and type 1, so these checks show that
		// setAssetId replaces both with the values parsed from the new key.
		other.setAssetId(AmsUtils.combineAccountIdAndType(ACCOUNT, 7));

		assertArrayEquals(ACCOUNT, other.getAccountId());
		assertEquals(7, other.getAssetType());

		AssetVO read = new AssetVO();
		// This key comes from the two-argument constructor rather than AmsUtils. It is read back
		// by an AssetVO made with the no-argument constructor, so both AssetVO paths must use the
		// same layout.
		read.setAssetId(new AssetVO(ACCOUNT, 9).getAssetId());
		assertArrayEquals(ACCOUNT, read.getAccountId());
		assertEquals(9, read.getAssetType());
	}
}
