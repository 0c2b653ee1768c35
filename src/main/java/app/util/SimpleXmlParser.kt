/*
 * Walks an XML stream one element level at a time on top of an XmlPullParser. The inDocument flag
 * is the shared state. It is cleared when a level's end tag, the document end or, in some methods,
 * an error is reached. After that, nextElementName, readText and findRootElement return their
 * empty result without reading. A level is read by calling nextElementName until it returns null
 * and handling each returned element with readText or skipElement. After readText has consumed an
 * end tag, a skipElement call resets the flag so the enclosing level can go on. Parse errors are
 * logged rather than thrown.
 */
package app.util

import android.util.Log
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.InputStream
import java.util.concurrent.CancellationException
import org.xmlpull.v1.XmlPullParser

class SimpleXmlParser( parser: XmlPullParser, stream: BufferedInputStream ) : Closeable
{
    private var inDocument: Boolean
    private val stream: InputStream
    private val parser: XmlPullParser

    init {
        this.stream = stream
        this.parser = parser

        // A null encoding lets the parser detect it from the document.
        parser.setInput( stream, null )
        inDocument = true
    }

    fun nextElementName(): String? {
        if ( !inDocument )
            return null

        try {
            while ( true ) {
                when ( parser.next() ) {
                    // Returns with the parser just past the start tag, so the element's content
                    // must be read or skipped before the next sibling can be reached.
                    XmlPullParser.START_TAG -> return parser.name
                    XmlPullParser.END_DOCUMENT -> {
                        inDocument = false
                        return null
                    }
                    // An end tag here closes the enclosing element, so this level has no more
                    // children.
                    XmlPullParser.END_TAG -> {
                        inDocument = false
                        return null
                    }
                }
            }
        }
        catch ( e: CancellationException ) {
            // Rethrown so that cancellation of the calling coroutine is not swallowed by the
            // Throwable catch below; the same holds in the other methods.
            throw e
        }
        catch ( e: Throwable ) {
            Log.w( "SimpleXmlParser", e.message ?: e::class.java.name )
            return null
        }
    }

    // Consumes up to the matching end tag, recursing into nested elements. If the end was already
    // consumed, it only sets inDocument back to true, so the parent level can continue. Parse
    // errors are logged and treated as the end of the document; cancellation is rethrown.
    fun skipElement() {
        if ( inDocument ) {
            try {
                while ( true ) {
                    when ( parser.next() ) {
                        XmlPullParser.START_TAG -> {
                            skipElement()
                            if ( !inDocument )
                                return
                        }
                        XmlPullParser.END_DOCUMENT -> return
                        XmlPullParser.END_TAG -> return
                    }
                }
            }
            catch ( e: CancellationException ) {
                throw e
            }
            catch ( e: Throwable ) {
                Log.w( "SimpleXmlParser", e.message ?: e::class.java.name )
                inDocument = false
            }
        }
        else
            inDocument = true
    }

    fun readText(): String {
        if ( !inDocument )
            return ""

        val text = StringBuilder( 0 )

        try {
            while ( true ) {
                when ( parser.next() ) {
                    XmlPullParser.TEXT -> text.append( parser.text )
                    // Text of nested elements is included: <a>x<b>y</b>z</a> yields "xyz".
                    // Resetting inDocument after the nested call keeps this loop reading the outer
                    // element.
                    XmlPullParser.START_TAG -> {
                        text.append( readText() )
                        inDocument = true
                    }
                    XmlPullParser.END_DOCUMENT -> {
                        inDocument = false
                        break
                    }
                    XmlPullParser.END_TAG -> {
                        inDocument = false
                        break
                    }
                }
            }
        }
        catch ( e: CancellationException ) {
            throw e
        }
        catch ( e: Throwable ) {
            // On a parse error, the text gathered so far is returned.
            Log.w( "SimpleXmlParser", e.message ?: e::class.java.name )
        }

        return text.toString()
    }

    fun findRootElement(): Boolean {
        if ( !inDocument )
            return false

        try {
            while ( true ) {
                when ( parser.next() ) {
                    // Other elements are skipped whole. A match leaves the parser just inside
                    // root, ready for nextElementName.
                    XmlPullParser.START_TAG -> if ( parser.name == "root" )
                        return true
                        else skipElement()
                    XmlPullParser.END_DOCUMENT -> {
                        inDocument = false
                        return false
                    }
                    XmlPullParser.END_TAG -> {
                        inDocument = false
                        return false
                    }
                }
            }
        }
        catch ( e: CancellationException ) {
            throw e
        }
        catch ( e: Throwable ) {
            Log.w( "SimpleXmlParser", e.message ?: e::class.java.name )
            return false
        }
    }

    override fun close() {
        // Detaches the parser from the stream before closing the stream.
        parser.setInput( null )
        stream.close()
    }
}
