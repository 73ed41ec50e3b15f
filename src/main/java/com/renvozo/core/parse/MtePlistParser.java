/*
 * Reads a plist XML file, from the file system or from app assets, into a tree of MteDict nodes.
 * parse(filename, assetsMgr) opens a stream, and openPlist first tries to parse it as plain XML.
 * If that fails, openPlist decrypts the file by name through CryptUtil and parses the decrypted
 * text. The resulting DOM is walked recursively: parseArray and parseDict build HashMaps of
 * children, and parseCustomValue converts leaf elements. The DocumentBuilder and the last parsed
 * Document are static fields shared by every instance and call, and openPlist must run before the
 * document is read.
 */
package com.renvozo.core.parse;

import android.content.res.AssetManager;

import com.renvozo.core.types.NDebug;
import com.renvozo.core.util.CryptUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MtePlistParser {

    public MtePlistParser() {

    }

    /**
     * Set by detectCrypt or openPlist and read by parse; because it is static, it holds whichever
     * document any instance parsed last.
     */
    private static Document xmlDocument = null;
    /**
     * Created on first use in openPlist and reused for every later parse.
     */
    private static DocumentBuilder xmlBuilder = null;

    public final static String TAG_DATE = "date";
    public final static String TAG_STRING = "string";
    public final static String TAG_DICT = "dict";
    public final static String TAG_ARRAY = "array";
    public final static String TAG_INTEGER = "integer";
    public final static String TAG_REAL = "real";
    public final static String TAG_TRUE = "true";
    public final static String TAG_FALSE = "false";
    public final static String TAG_DATA = "data";
    public final static String TAG_KEY = "key";
    public final static String TAG_ITEM = "item";

    private static final String END_LINE = "\r";

    /*
     * 判断是否存在加密的plist文件
     */
    private static boolean detectCrypt(InputStream fs) {
        // Starts true so that a null stream is treated like an encrypted file and sent down the
        // decryption path.
        boolean bResult = true;
        if (fs != null) {
            try {
                xmlDocument = xmlBuilder.parse(fs);
                bResult = false;
            } catch (SAXException e) {
                // this is encrypt plist file
                e.printStackTrace();
            } catch (IOException e) {
                // A read error also leaves bResult true, so the file is retried through
                // decryption.
                e.printStackTrace();
            } finally {
                // a successfully parsed stream stays open; the caller closes it
                try {
                    if (fs != null && bResult) {
                        fs.close();
                    }
                } catch (IOException e) {
                    bResult = true;
                    e.printStackTrace();
                }
            }
        }

        return bResult;
    }

    private static boolean isTextEmpty(String text) {
        // A single space counts as empty, just like null or zero length.
        return ((text == null) || (text.length() <= 0) || text.equals(" "));
    }

    /*
     * 打开指定的plist流文件
     * @param fileStream,filename
     * @return InputStream
     */
    private static InputStream openPlist(InputStream fileStream, String filename,
            AssetManager assetsMgr, boolean isInAssets) throws ParserConfigurationException {
        if (xmlBuilder == null) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Comments and ignorable whitespace are dropped, and the builder does no validation.
            factory.setIgnoringComments(true);
            factory.setIgnoringElementContentWhitespace(true);
            factory.setValidating(false);
            xmlBuilder = factory.newDocumentBuilder();
        }

        if (detectCrypt(fileStream)) {
            try {
                String targetString = null;
                // Decryption reads the file again by name, from assets or from disk to match where
                // parse found it, because detectCrypt has already closed the original stream.
                if (isInAssets) {
                    targetString = CryptUtil.deCryptFile2StringFromAssets(filename, false,
                            assetsMgr);
                } else {
                    targetString = CryptUtil.deCryptFile2String(filename, false);
                }

                // Only a non-empty decrypted string replaces the stream, and it is encoded as
                // UTF-8 bytes.
                if (targetString != null && targetString.length() > 0) {
                    fileStream = new ByteArrayInputStream(targetString.getBytes("UTF-8"));
                }

                if (fileStream != null) {
                    try {
                        xmlDocument = xmlBuilder.parse(fileStream);
                    } catch (SAXException e) {
                        // A failed parse of the decrypted text closes that stream and returns
                        // null, which parse treats as failure.
                        e.printStackTrace();
                        fileStream.close();
                        fileStream = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return fileStream;
    }

    private MteDict parse(InputStream fileStream, String filename, AssetManager assetsMgr,
            boolean isInAssets) throws ParserConfigurationException {
        InputStream is = openPlist(fileStream, filename, assetsMgr, isInAssets);
        if (is == null)
            return null;
        if (xmlDocument == null)
            return null;
        MteDict result = null;
        try {
            xmlDocument.normalize();

            Element root = xmlDocument.getDocumentElement();

            NodeList children = root.getChildNodes();

            if (children != null) {
                int count = children.getLength();

                // itemIndex counts only dict children, so the n-th top-level dict is stored as
                // "item" plus n, whatever other nodes lie between them.
                for (int i = 0, itemIndex = 0; i < count; i++) {
                    Node currentChildAtIndex = children.item(i);
                    String cnn = currentChildAtIndex.getNodeName();

                    if (currentChildAtIndex.getNodeType() == Node.ELEMENT_NODE) {

                        // A top-level array becomes the whole result and replaces anything
                        // collected before it.
                        if (cnn.equals(TAG_ARRAY)) {
                            result = (MteDict) parseArray(currentChildAtIndex);
                        } else if (cnn.equals(TAG_DICT)) {
                            // Top-level dicts are gathered into a node keyed "array", so callers
                            // read them by index like array elements: two dicts under the root
                            // become item0 and item1.
                            if (result == null) {
                                result = new MteDict();
                                result.key = TAG_ARRAY;
                                result.keyValue = new HashMap();
                            }

                            @SuppressWarnings("rawtypes")
                            HashMap temp = (HashMap) result.keyValue;
                            Object dict = parseDict(currentChildAtIndex);
                            String szKey = TAG_ITEM + itemIndex;
                            temp.put(szKey, dict);
                            itemIndex += 1;

                        }
                    }
                }
            }
        } finally {
            // This is where the stream from openPlist gets closed, whichever path produced it.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @SuppressWarnings("rawtypes")
    private static final Object parseArray(Node arrayNode) {
        HashMap temp = new HashMap();
        if (arrayNode != null && arrayNode.getNodeType() == Node.ELEMENT_NODE) {
            NodeList arrayChildren = arrayNode.getChildNodes();

            int lpc = 0;
            int count = arrayChildren.getLength();
            int itemIndex = 0;
            while (lpc < count) {
                Node currentChildAtIndex = arrayChildren.item(lpc);
                // Only element children get an index, so whitespace text between them is skipped:
                // an array holding a string "a" and an integer 3 becomes item0 = "a", item1 = 3.
                if (currentChildAtIndex.getNodeType() == Node.ELEMENT_NODE) {
                    String cnn = currentChildAtIndex.getNodeName();
                    String szValue = currentChildAtIndex.getTextContent();

                    if (cnn.equals(TAG_DICT)) {
                        String szKey = TAG_ITEM + itemIndex;
                        Object dict = parseDict(currentChildAtIndex);
                        temp.put(szKey, dict);
                    } else if (cnn.equals(TAG_ARRAY)) {
                        String szKey = TAG_ITEM + itemIndex;
                        Object obj = parseArray(currentChildAtIndex);
                        temp.put(szKey, obj);
                    } else {
                        Object obj = parseCustomValue(cnn, szValue);
                        temp.put(TAG_ITEM + itemIndex, obj);
                    }
                    itemIndex += 1;
                }
                lpc++;
            }
        }
        // The "array" key lets MteDict.objectForIndex and type() treat this node as an array.
        return new MteDict(TAG_ARRAY, temp);
    }

    private static Object parseCustomValue(String cnn, String szValue) {
        Object object = null;

        try {
            if (!isTextEmpty(cnn)) {
                if (cnn.equals(TAG_STRING)) {
                    object = szValue;
                } else if (cnn.equals(TAG_INTEGER)) {
                    // Integer.decode accepts hex and octal prefixes, so "0x10" gives 16 and "010"
                    // gives 8. Overflowing or non-numeric text throws, and the catch returns null.
                    object = Integer.decode(szValue);
                } else if (cnn.equals(TAG_TRUE)) {
                    object = new Boolean(true);
                } else if (cnn.equals(TAG_FALSE)) {
                    object = new Boolean(false);
                } else if (cnn.equals(TAG_DATA)) {
                    // Data elements yield no value, though the dict or array still stores an entry
                    // holding null.
                    return null;
                } else if (cnn.equals(TAG_DATE)) {
                    object = strToDate(szValue);
                } else if (cnn.equals(TAG_REAL)) {
                    // Reals stay as text; MteDict's float getters parse them on read.
                    object = szValue;
                } else {
                    object = null;
                }
            }
        } catch (Exception e) {
            return object;
        }
        return object;
    }

    private static final Object parseDict(Node dictChild) {
        NodeList dictChildNodeChildren = dictChild.getChildNodes();
        int dcnc = dictChildNodeChildren.getLength();
        int lpc = 0;
        String key = null;
        @SuppressWarnings("rawtypes")
        HashMap temp = new HashMap();

        // The loop body reads item(lpc) before its first check, so it runs only when there is at
        // least one child.
        if (dcnc > 0) {
            do {

                Node node = dictChildNodeChildren.item(lpc);

                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    String cnn = node.getNodeName();
                    String szValue = node.getTextContent();
                    Object obj = null;
                    if (cnn.equals(TAG_ARRAY)) {
                        obj = parseArray(node);
                    } else if (cnn.equals(TAG_KEY)) {
                        // A key element only records the name for the next value element. lpc is
                        // advanced here because continue in a do-while jumps straight to the
                        // condition and would skip the increment below.
                        key = szValue;
                        lpc++;
                        continue;
                    } else if (cnn.equals(TAG_DICT)) {
                        obj = parseDict(node);
                    } else {
                        obj = parseCustomValue(cnn, szValue);
                    }

                    // Each value goes under the most recent key: a value before any key is stored
                    // under null, and a second value after one key overwrites the first.
                    temp.put(key, obj);
                }

                lpc++;
            } while (lpc < dcnc);
        }

        return new MteDict(TAG_DICT, temp);
    }

    private static Date strToDate(String str) {
        boolean isUtc = false;
        if (str != null) {
            // Every T becomes a space and every Z is dropped to fit the pattern below; a trailing
            // Z reads the time in UTC, otherwise in the default time zone. Unparsable text gives null.
            isUtc = str.endsWith("Z");
            str = str.replace("T", " ").replace("Z", "");
        }

        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (isUtc) {
            simpledateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            return simpledateformat.parse(str);
        } catch (ParseException e) {
        }
        return null;
    }

    /*
     * 解析plist文件
     * @param filename 文件名
     * @return MteDict型键值表
     */
    public MteDict parse(String filename, AssetManager assetsMgr) {
        InputStream fs = null;
        boolean bInAsset = false;

        try {
            File f = new File(filename);
            // A path that exists on disk is used first. Otherwise the name is opened from assets,
            // and bInAsset tells decryption to read from assets too.
            if (f.exists()) {
                fs = new FileInputStream(filename);
            } else {
                bInAsset = true;
                if (assetsMgr != null) {
                    fs = assetsMgr.open(filename);
                } else {
                    NDebug.e("ERROR: parse plist file: " + filename
                            + " failed; file is notexist or assetsManager is null.");
                    return null;
                }
            }
        } catch (FileNotFoundException e) {
            // When opening fails, fs stays null and parsing still goes ahead, so openPlist tries
            // decryption by file name.
            e.printStackTrace();
            fs = null;
        } catch (IOException e) {
            e.printStackTrace();
            fs = null;
        }

        try {
            return parse(fs, filename, assetsMgr, bInAsset);
        } catch (ParserConfigurationException e) {
            // A builder configuration failure returns null, like the other failures in this
            // method.
            e.printStackTrace();
            return null;
        }
    }
}
