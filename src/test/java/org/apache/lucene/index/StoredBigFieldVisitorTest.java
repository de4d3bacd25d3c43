/*
 * Checks that StoredBigFieldVisitor routes fields by type, in the order they were added. Binary
 * stored fields go to the InputStream overload of stringField, and string fields go to the String
 * overload. Reading only part of a large stream must not disturb the fields stored after it. Here
 * "big" holds 180,000 bytes of which only 8 are read, and "title" and "small" must still come
 * through intact.
 */
package org.apache.lucene.index;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.junit.Test;

public class StoredBigFieldVisitorTest {

	@Test
	public void handsBytesOnAsStreamsAndReadsTheFieldsAfterThem() throws IOException {
		ByteBuffersDirectory directory = new ByteBuffersDirectory();
		try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig())) {
			Document doc = new Document();
			doc.add(new StoredField("big", "big text ".repeat(20000).getBytes(StandardCharsets.UTF_8)));
			doc.add(new StoredField("title", "The title"));
			doc.add(new StoredField("small", "small value".getBytes(StandardCharsets.UTF_8)));
			writer.addDocument(doc);
		}
		List<String> seen = new ArrayList<>();
		try (DirectoryReader reader = DirectoryReader.open(directory)) {
			reader.storedFields().document(0, new StoredBigFieldVisitor() {
				@Override
				public Status needsField(FieldInfo fieldInfo) {
					// Accepting every field means the expected list below checks both the routing
					// and the order.
					return Status.YES;
				}

				@Override
				public void stringField(FieldInfo fieldInfo, String value) {
					seen.add(fieldInfo.name + ": " + value);
				}

				@Override
				public void stringField(FieldInfo fieldInfo, InputStream value) throws IOException {
					// readNBytes(8) takes just "big text" and leaves the rest of the stream
					// unread, which is the case that must not break the fields that follow.
					byte[] read = "big".equals(fieldInfo.name) ? value.readNBytes(8) : value.readAllBytes();
					seen.add(fieldInfo.name + ": " + new String(read, StandardCharsets.UTF_8));
				}
			});
		}
		assertEquals(List.of("big: big text", "title: The title", "small: small value"), seen);
	}
}
