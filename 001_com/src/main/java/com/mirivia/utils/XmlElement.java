/*
 * Builds a small tree of markup elements, each with attributes, child elements and optional text,
 * and serializes it to a Writer. Attribute values are formatted with String.format when the
 * attribute is created, so arguments are fixed then. write recurses through the children, nesting
 * their output inside the parent's tags.
 */
package com.mirivia.utils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class. Rappresenta un elemento HTML dell'XML.
 */
public class XmlElement {

  private final String title;
  private final List<XmlElement> children = new ArrayList<>();
  private final List<XmlAttribute> attributes = new ArrayList<>();
  private String content;

  public XmlElement(String title, XmlAttribute... attributes) {
    this.title = title;
    // Attributes keep the order given, which is the order they are written.
    this.attributes.addAll(Arrays.asList(attributes));
  }

  public XmlElement(String title, String content, XmlAttribute... attributes) {
    this.title = title;
    this.content = content;
    this.attributes.addAll(Arrays.asList(attributes));
  }

  public final XmlElement addChild(XmlElement element) {
    children.add(element);
    return this;
  }

  public final void addAttribute(String name, String format, Object... args) {
    this.attributes.add(new XmlAttribute(name, format, args));
  }

  public static XmlAttribute createAttribute(String name, String format, Object... args) {
    return new XmlAttribute(name, format, args);
  }

  public final void write(Writer writer) throws IOException {
    writer.append("<").append(title);
    for (final XmlAttribute att : attributes) {
      writer.append(" ");
      att.write(writer);
    }
    writer.append(">");
    // Each child starts on a new line, and content comes after all children, just before the
    // closing tag.
    for (XmlElement child : children) {
      writer.append("\n");
      child.write(writer);
    }
    if (content != null) {
      writer.append(content);
    }
    // img and input get no closing tag, so new XmlElement("input") writes only "<input>".
    if (!title.equals("img") && !title.equals("input")) {
      writer.append("\n").append("</").append(title).append(">");
    }
  }

  public final static class XmlAttribute {
    private final String name;
    private final String value;

    public XmlAttribute(String name, String format, Object... args) {
      this.name = name;
      // Since the value passes through String.format, a literal percent sign must appear as %% in
      // the format.
      this.value = String.format(format, args);
    }

    public final void write(Writer writer) throws IOException {
      // An empty value writes the bare name, as used for matInput or mat-button.
      if (value == null || value.isEmpty()) {
        writer.append(name);
        return;
      }
      writer.append(String.format("%s=\"%s\"", name, value));
    }
  }
}
