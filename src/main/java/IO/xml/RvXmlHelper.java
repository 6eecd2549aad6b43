package io.xml;

public class RvXmlHelper {
}
