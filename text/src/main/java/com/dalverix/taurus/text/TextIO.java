package com.dalverix.taurus.text;

import com.dalverix.commons.util.Filter;
import com.dalverix.commons.util.Processor;
import com.dalverix.commons.util.Transformer;

import java.util.Properties;

/**
 * Holds a charset and an IOProcessor chain that is created on first use.
 */
class TextIO {
  public static final String PROPERTY_CHARSET = "charset";

  protected IOProcessor processor = null;
  protected Object lock = null;
  protected String charset = null;

  /**
   * To initialize the class internal state.
   */
  public TextIO() {
    // The lock starts as the instance itself.
    lock = this;
  }

  /**
   * To initialize the class properties
   *
   * @param   prop  the properties
   */
  public void init(Properties prop) {
    if (prop != null) {
      // A non-null prop always replaces charset, with null if the key is absent. A null prop
      // leaves the charset unchanged.
      charset = prop.getProperty(PROPERTY_CHARSET);
    }
  }

  /**
   * Configure text IO processor.
   *
   * @param   processor  text IO processor.
   */
  public void setProcessor(IOProcessor processor) {
    this.processor = processor;
  }

  /**
   * Get text IO processor.
   *
   * @return  text IO processor
   */
  public IOProcessor getProcessor() {
    return processor;
  }

  /**
   * Add a filter to text io process class
   *
   * @param   filter the specified filter to add to filter chains
   * @see     com.dalverix.commons.util.Filter Filter
   */
  public void addFilter(Filter filter) {
    // All add methods share one processor and create it on first add. This includes after
    // setProcessor(null).
    if (processor == null) {
      processor = new IOProcessor();
    }
    processor.addFilter(filter);
  }

  /**
   * Add a transformer to text io process class
   *
   * @param   transformer the specified transformer to add to transformer chains
   * @see     com.dalverix.commons.util.Transformer Transformer
   */
  public void addTransformer(Transformer transformer) {
    if (processor == null) {
      processor = new IOProcessor();
    }
    processor.addTransformer(transformer);
  }
  
  /**
   * @see com.dalverix.commons.util.Processor
   * @param cprocessor the processor to add to text io process class
   */
  public void addProcessor(Processor cprocessor) {
    if (processor == null) {
      processor = new IOProcessor();
    }
    processor.addProcessor(cprocessor);
  }

  /**
   * <p>Get charset, e.g. "UTF8", "BIG-5"<p>
   */
  public String getCharset() {
    return charset;
  }
}
