/*
 * Builds TextReader, TextWriter and TextProcessor objects by looking up a class name in a
 * TextConfig, creating it by reflection through ClassUtil, and then handing it that id's
 * configured properties through init. The file-based overloads open a stream and delegate to the
 * stream-based method. They close that stream only when a RuntimeException escapes; on success the
 * new reader or writer keeps the open stream. The id-less reader and writer methods use the
 * configured default id, and when no default id is set they fall back to TextConfig's built-in
 * default class. A lazily created shared factory built on TextConfig.getInstance() is offered next
 * to the public constructor.
 */
package com.dalverix.taurus.text;

import com.dalverix.commons.io.StreamUtil;
import com.dalverix.commons.lang.ClassUtil;
import com.dalverix.commons.lang.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * <p>
 * TextFactory provides to get TextReader/TextWriter/TextProcessor dependent on TextConfig.
 * </p>
 * 
 */
public class TextFactory {

  /**
   * Shared factory, volatile so that the double-checked locking in getInstance hands other threads
   * a fully constructed object.
   */
  private static volatile TextFactory me = null;

  /**
   * Set once by the constructor and never null afterwards; every lookup reads class names and
   * properties from it.
   */
  private TextConfig config = null;

  public TextFactory(TextConfig config) {
    if (config == null) {
      throw new TextRuntimeException("TextConfig is null!");
    }
    this.config = config;
  }

  public static TextFactory getInstance() {
    // The first check skips locking once the instance exists; the second check inside the lock
    // stops two threads that both saw null from each building one.
    if (me == null) {
      synchronized (TextFactory.class) {
        if (me == null) {
          me = new TextFactory(TextConfig.getInstance());
        }
      }
    }
    return me;
  }

  /**
   * The stream opened here is handed to the reader and is closed by this method only when no
   * reader can be made. A missing file throws before any configuration is read.
   */
  public TextReader getReader(String file) throws FileNotFoundException {
    FileInputStream is = new FileInputStream(file);
    // Only unchecked exceptions are caught, since the delegate declares no checked ones; the
    // stream is closed and the same exception is rethrown.
    try {
      return getReader(is, null);
    } catch (RuntimeException e) {
      StreamUtil.close(is);
      throw e;
    }
  }

  public TextReader getReader(File file) throws FileNotFoundException {
    FileInputStream is = new FileInputStream(file);
    try {
      return getReader(is, null);
    } catch (RuntimeException e) {
      StreamUtil.close(is);
      throw e;
    }
  }

  public TextReader getReader(InputStream is) {
    return getReader(is, null);
  }

  /**
   * Get reader dependent on the default reader id.
   * If default reader id is not defined then instance a TextReader by default type instead.
   *
   * @param   is  the input stream to be read from
   * @param   charset  the charset of the stream
   * @return  reader
   */
  public TextReader getReader(InputStream is, String charset) {
    TextReader reader = null;
    // The default id goes through the id-based overload, so the id's charset property and init
    // apply there; the fallback branch below uses neither.
    String readerId = config.getDefaultReaderId();
    if (!StringUtil.isEmpty(readerId)) {
      reader = getReader(readerId, is, charset);
    } else {
      // The charset decides the constructor: non-null selects (InputStream, String) and null
      // selects (InputStream) alone.
      Class[] argTypes;
      Object[] args;
      if (charset != null) {
        argTypes =
          new Class[] {
            InputStream.class,
            String.class};
        args = new Object[] { is, charset };
      } else {
        argTypes =
          new Class[] {
            InputStream.class,
            };
        args = new Object[] { is };
      }
      // No id exists on this path, so no configured properties are looked up or passed to init.
      reader =
          (TextReader) ClassUtil.newInstance(TextConfig.DEFAULT_TEXT_READER,
              argTypes, args);
    }
    return reader;
  }

  public TextReader getReader(String readerId, String file) throws FileNotFoundException {
    FileInputStream is = new FileInputStream(file);
    try {
      return getReader(readerId, is, null);
    } catch (RuntimeException e) {
      StreamUtil.close(is);
      throw e;
    }
  }

  public TextReader getReader(String readerId, File file) throws FileNotFoundException {
    FileInputStream is = new FileInputStream(file);
    try {
      return getReader(readerId, is, null);
    } catch (RuntimeException e) {
      StreamUtil.close(is);
      throw e;
    }
  }

  public TextReader getReader(String readerId, InputStream is) {
    return getReader(readerId, is, null);
  }

  /**
   * @param   readerId  the reader id configure in config file
   * @param   is  the input stream to be read from
   * @param   charset  the charset of the stream
   * @return  reader
   */
  public TextReader getReader(String readerId, InputStream is, String charset) {
    // A missing or empty class name for the id throws before any instance is made.
    String readerClass = config.getReaderClass(readerId);
    if (StringUtil.isEmpty(readerClass)) {
      throw new TextRuntimeException(readerId + " TextReader is undefined!");
    }
    // An explicit charset always wins; only a null one falls back to the id's charset property,
    // and an empty property keeps it null. With a null charset and a property of "UTF-8", the
    // (InputStream, String) constructor receives "UTF-8".
    if (charset == null) {
      String propCharset = config.getReaderProperty(readerId, TextIO.PROPERTY_CHARSET);
      if (!StringUtil.isEmpty(propCharset)) {
        charset = propCharset;
      }
    }
    Class[] argTypes;
    Object[] args;
    if (charset != null) {
      argTypes =
        new Class[] {
          InputStream.class,
          String.class};
      args = new Object[] { is, charset };
    } else {
      argTypes = new Class[] { InputStream.class };
      args = new Object[] { is };
    }

    TextReader reader = (TextReader) ClassUtil.newInstance(readerClass, argTypes, args);
    // A null result from ClassUtil is reported as a failed instantiation rather than returned.
    if (reader == null) {
      throw new TextRuntimeException("Faile to new instance for " + readerClass + " class");
    }
    // Properties are applied only after construction, so the constructor never sees them.
    reader.init(config.getReaderProperties(readerId));
    return reader;
  }

  /**
   * Wraps an existing character Reader, so no charset is resolved; the class is created through
   * its single Reader constructor.
   */
  public TextReader getReader(String readerId, Reader reader) {
    String readerClass = config.getReaderClass(readerId);
    if (StringUtil.isEmpty(readerClass)) {
      throw new TextRuntimeException(readerId + " TextReader is undefined!");
    }
    TextReader textReader =
        (TextReader) ClassUtil.newInstance(readerClass,
            new Class[] { Reader.class },
            new Reader[] { reader });
    if (textReader == null) {
      throw new TextRuntimeException("Faile to new instance for " + readerClass + " class");
    }
    textReader.init(config.getReaderProperties(readerId));
    return textReader;
  }

  public TextWriter getWriter(String file) throws FileNotFoundException {
    // The file overloads without a charset pass null, leaving charset resolution to the default
    // writer id's configuration.
    FileOutputStream os = new FileOutputStream(file);
    try {
      return getWriter(os, null);
    } catch (RuntimeException e) {
      StreamUtil.close(os);
      throw e;
    }
  }

  public TextWriter getWriter(File file) throws FileNotFoundException {
    FileOutputStream os = new FileOutputStream(file);
    try {
      return getWriter(os, null);
    } catch (RuntimeException e) {
      StreamUtil.close(os);
      throw e;
    }
  }

  /**
   * An explicit charset given here overrides any charset property configured for the default
   * writer id.
   */
  public TextWriter getWriter(String file, String charset) throws FileNotFoundException {
    FileOutputStream os = new FileOutputStream(file);
    try {
      return getWriter(os, charset);
    } catch (RuntimeException e) {
      StreamUtil.close(os);
      throw e;
    }
  }

  public TextWriter getWriter(File file, String charset) throws FileNotFoundException {
    FileOutputStream os = new FileOutputStream(file);
    try {
      return getWriter(os, charset);
    } catch (RuntimeException e) {
      StreamUtil.close(os);
      throw e;
    }
  }

  /**
   * Output counterpart of getReader(InputStream, String): it uses the default writer id when one
   * is set, and otherwise TextConfig's default writer class, chosen by the (OutputStream, String)
   * or (OutputStream) constructor according to whether charset is null.
   */
  public TextWriter getWriter(OutputStream is, String charset) {
    TextWriter writer = null;
    String writerId = config.getDefaultWriterId();
    if (!StringUtil.isEmpty(writerId)) {
      writer = getWriter(writerId, is, charset);
    } else {
      Class[] argTypes;
      Object[] args;
      if (charset != null) {
        argTypes =
          new Class[] {
              OutputStream.class,
              String.class
          };
        args = new Object[] { is, charset };
      } else {
        argTypes =
          new Class[] {
              OutputStream.class
          };
        args = new Object[] { is};
      }
      writer = (TextWriter) ClassUtil.newInstance(TextConfig.DEFAULT_TEXT_WRITER, argTypes, args);
    }
    return writer;
  }

  
  /**
   * @param   writerId  the writer id configure in config file
   * @param   is  the output stream to be written to
   * @param   charset  the charset of the stream
   * @return  writer
   */
  public TextWriter getWriter(String writerId, OutputStream is, String charset) {
    // A missing or empty writer class for the id throws before the stream is used.
    String writerClass = config.getWriterClass(writerId);
    if (StringUtil.isEmpty(writerClass)) {
      throw new TextRuntimeException(writerId + " TextWriter is undefined!");
    }
    // As for readers, a null charset falls back to the id's charset property, and an empty
    // property leaves the single-argument constructor in use.
    if (charset == null) {
      String propCharset = config.getWriterProperty(writerId, TextIO.PROPERTY_CHARSET);
      if (!StringUtil.isEmpty(propCharset)) {
        charset = propCharset;
      }
    }
    Class[] argTypes;
    Object[] args;
    if (charset != null) {
      argTypes =
        new Class[] {
            OutputStream.class,
            String.class
        };
      args = new Object[] { is, charset };
    } else {
      argTypes = new Class[] { OutputStream.class };
      args = new Object[] { is };
    }

    TextWriter writer = (TextWriter) ClassUtil.newInstance(writerClass, argTypes, args);
    // A null result from ClassUtil is turned into a TextRuntimeException naming the class.
    if (writer == null) {
      throw new TextRuntimeException("Fail to new instance for " + writerClass + " class");
    }
    // The id's properties reach the writer only after construction.
    writer.init(config.getWriterProperties(writerId));
    return writer;
  }

  /**
   * Wraps an existing character Writer, so no charset lookup happens; the class is created through
   * its single Writer constructor.
   */
  public TextWriter getWriter(String writerId, Writer writer) {
    String writerClass = config.getWriterClass(writerId);
    if (StringUtil.isEmpty(writerClass)) {
      throw new TextRuntimeException(writerId + " TextWriter is undefined!");
    }
    TextWriter textWriter =
        (TextWriter) ClassUtil.newInstance(writerClass,
            new Class[] { Writer.class },
            new Writer[] { writer });
    if (textWriter == null) {
      throw new TextRuntimeException("Fail to new instance for " + writerClass + " class");
    }
    textWriter.init(config.getWriterProperties(writerId));
    return textWriter;
  }

  /**
   * Creates the processor with its no-argument constructor, then passes it the processor id's
   * properties.
   */
  public TextProcessor getProcessor(String processId) {
    String processorClass = config.getProcessorClass(processId);
    if (StringUtil.isEmpty(processorClass)) {
      throw new TextRuntimeException(processId + " TextProcess is undefined!");
    }
    TextProcessor textProcessor =
        (TextProcessor) ClassUtil.newInstance(processorClass);
    if (textProcessor == null) {
      throw new TextRuntimeException("Fail to new instance for " + processorClass + " class");
    }
    textProcessor.init(config.getProcessorProperties(processId));
    return textProcessor;
  }

  public TextProcessor getProcessor(String processId, TextIO textIO) {
    String processorClass = config.getProcessorClass(processId);
    if (StringUtil.isEmpty(processorClass)) {
      throw new TextRuntimeException(processId + " TextProcess is undefined!");
    }
    // The argument type handed to ClassUtil is textIO's runtime class rather than TextIO itself,
    // and a null textIO fails with NullPointerException at getClass.
    TextProcessor textProcessor =
        (TextProcessor) ClassUtil.newInstance(processorClass,
            new Class[] { textIO.getClass() },
            new TextIO[] { textIO });
    if (textProcessor == null) {
      throw new TextRuntimeException("Fail to new instance for " + processorClass + " class");
    }
    // Properties are applied after the processor has been bound to textIO.
    textProcessor.init(config.getProcessorProperties(processId));
    return textProcessor;
  }
}
