package org.apache.lucene.index;

import java.io.IOException;
import java.io.InputStream;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataInputAsInputStream;

/**
 * Base class for loading a document inside {@link StoredFieldVisitor}, with loading of
 * big String field value as InputStreams and Strings.
 * Called for each field in a document.
 *
 * <p>{@link StoredFieldsReader} implementations
 * should use this class to read the field names in a document.
 *
 * @lucene.experimental
 */
public abstract class StoredBigFieldVisitor extends StoredFieldVisitor {

  /** Sole constructor. (For invocation by subclass 
   *  constructors, typically implicit.) */
  protected StoredBigFieldVisitor() {
  }    
  
  
  /**
   * Process a string field from index as an input stream.
   * 
   * @throws IOException
   *           If an I/O related error occurred
   */
  public void stringField(FieldInfo fieldInfo, InputStream value) throws IOException {}

  /**
   * Hands a value stored as bytes on to {@link #stringField(FieldInfo, InputStream)} as a stream,
   * then skips what the stream left unread, so the next field is read right.
   */
  @Override
  public void binaryField(FieldInfo fieldInfo, DataInput value, int length) throws IOException {
    DataInputAsInputStream stream = new DataInputAsInputStream(value, length);
    stringField(fieldInfo, stream);
    value.skipBytes(stream.available());
  }

}
