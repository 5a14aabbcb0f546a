// Stand-in for the outside library com.nhb.common, which no registry serves: only what the AMS client calls.
package com.nhb.common.data.msgpkg;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;
import com.nhb.common.data.PuElement;
import com.nhb.common.data.PuObject;
import com.nhb.common.data.PuValue;

import java.io.IOException;
import java.util.Map;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;

/**
 * Reads and writes PuElements as MessagePack: a PuArray is an array, a PuObject a map, a byte[] a
 * binary.
 */
public class PuElementTemplate {

	private static final PuElementTemplate INSTANCE = new PuElementTemplate();

	public static PuElementTemplate getInstance() {
		return INSTANCE;
	}

	public PuElement read(byte[] bytes) throws IOException {
		try (MessageUnpacker in = MessagePack.newDefaultUnpacker(bytes)) {
			Object value = readValue(in);
			return value instanceof PuElement ? (PuElement) value : new PuValue(value);
		}
	}

	private Object readValue(MessageUnpacker in) throws IOException {
		switch (in.getNextFormat().getValueType()) {
		case NIL:
			in.unpackNil();
			return null;
		case BOOLEAN:
			return in.unpackBoolean();
		case INTEGER:
			return in.unpackLong();
		case FLOAT:
			return in.unpackDouble();
		case STRING:
			return in.unpackString();
		case BINARY:
			return in.readPayload(in.unpackBinaryHeader());
		case ARRAY:
			PuArray arr = new PuArrayList();
			for (int i = in.unpackArrayHeader(); i > 0; i--) {
				arr.add(new PuValue(readValue(in)));
			}
			return arr;
		case MAP:
			PuObject obj = new PuObject();
			for (int i = in.unpackMapHeader(); i > 0; i--) {
				obj.set(in.unpackString(), readValue(in));
			}
			return obj;
		default:
			throw new IOException("Unsupported MessagePack value: " + in.getNextFormat());
		}
	}

	public byte[] write(PuElement element) throws IOException {
		try (MessageBufferPacker out = MessagePack.newDefaultBufferPacker()) {
			writeValue(out, element);
			return out.toByteArray();
		}
	}

	private void writeValue(MessagePacker out, Object value) throws IOException {
		if (value instanceof PuValue) {
			writeValue(out, ((PuValue) value).getRaw());
		} else if (value == null) {
			out.packNil();
		} else if (value instanceof Boolean) {
			out.packBoolean((Boolean) value);
		} else if (value instanceof Float || value instanceof Double) {
			out.packDouble(((Number) value).doubleValue());
		} else if (value instanceof Number) {
			out.packLong(((Number) value).longValue());
		} else if (value instanceof String) {
			out.packString((String) value);
		} else if (value instanceof byte[]) {
			byte[] bytes = (byte[]) value;
			out.packBinaryHeader(bytes.length);
			out.writePayload(bytes);
		} else if (value instanceof PuArray) {
			PuArray arr = (PuArray) value;
			out.packArrayHeader(arr.size());
			for (PuValue item : arr) {
				writeValue(out, item);
			}
		} else if (value instanceof PuObject) {
			Map<String, Object> map = ((PuObject) value).toMap();
			out.packMapHeader(map.size());
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				out.packString(entry.getKey());
				writeValue(out, entry.getValue());
			}
		} else {
			throw new IOException("Cannot write as MessagePack: " + value.getClass());
		}
	}
}
