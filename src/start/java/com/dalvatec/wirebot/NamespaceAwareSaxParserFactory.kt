package com.dalvatec.wirebot

import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory

/**
 * The host's SAX parser factory (named by -Djavax.xml.parsers.SAXParserFactory in pom.xml): the
 * JDK's parser made namespace-aware, as Android's own parser is, so that androidsvg reads elements by
 * their local names here as it does on a device.
 */
class NamespaceAwareSaxParserFactory : SAXParserFactory() {
    private val jdk = newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null)
        .apply { isNamespaceAware = true }
    override fun newSAXParser(): SAXParser = jdk.newSAXParser()
    override fun setFeature(name: String, value: Boolean) = jdk.setFeature(name, value)
    override fun getFeature(name: String) = jdk.getFeature(name)
}
