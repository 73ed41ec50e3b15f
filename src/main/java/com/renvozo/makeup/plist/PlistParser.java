/*
 * Turns a plist-style XML document into a list of MakingUpeffect objects. parse loads the document
 * and, when the stream cannot be parsed, falls back to content decrypted from enkiPath. It then
 * walks the root's element children. parseDict turns each dict into a PlistNode of key/value
 * entries, and parseArray flattens arrays and, at top level, converts their dicts. toEffect,
 * toFacePart and toEffectPart map known keys onto setters through stringValues, intValues and
 * floatValues. The static documentBuilder, document, effects and baseDir are shared by every call,
 * and parse resets effects and baseDir before walking so the helpers read the current call's
 * values.
 */
package com.renvozo.makeup.plist;

import com.renvozo.makeup.core.Debug;
import com.renvozo.makeup.core.EffectPart;
import com.renvozo.makeup.core.FacePart;
import com.renvozo.makeup.core.MakeupJNIConfig;
import com.renvozo.makeup.core.MakingUpeffect;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PlistParser
{
   /**
    * Created together with document when either is null, then reused by later calls.
    */
   private static DocumentBuilder documentBuilder;
   /**
    * Replaced by each successful parse; the walk in parse reads it after loadDocument or the
    * fallback has set it.
    */
   private static Document document;
   /**
    * Collects the effects of one parse call; parseArray appends to it directly, so parse must
    * assign a new list before any array is walked.
    */
   private static ArrayList<MakingUpeffect> effects;
   /**
    * Either empty or resourceDir plus a trailing slash; path-valued keys are prefixed with it only
    * when it is non-empty and names an existing file or directory.
    */
   private static String baseDir;

   /**
    * One key from a dict and the value element that followed it.
    */
   public static final class PlistEntry
   {
      public String key;
      /**
       * Holds a String for a scalar element, a StringBuilder of comma-terminated items for an
       * array of scalars, or a List of PlistNode for a dict or an array of dicts.
       */
      public Object value;
   }

   // 支持的xml Dom节点类型,现在只支持dict array
   public static final class PlistNode
   {
      /**
       * Entries in document order; the readers apply every entry in turn, so a later one for the
       * same key overrides the earlier setter call.
       */
      public final List<PlistEntry> entries = new ArrayList();
      public final List<PlistNode> children = new ArrayList();
      /**
       * The entry opened by the last key element; value methods do nothing while it is null, so a
       * value appearing before any key is dropped.
       */
      private PlistEntry pendingEntry = null;

      public List<PlistEntry> getEntries()
      {
         return this.entries;
      }

      /**
       * Starts a new entry; an earlier pending one that never received a value is discarded.
       */
      public void beginEntry(String name)
      {
         this.pendingEntry = new PlistEntry();
         this.pendingEntry.key = name;
      }

      /**
       * Stores a list of dicts as the value and records the entry. When parseArray has already
       * closed the entry through endEntry, pendingEntry is null here and the call does nothing.
       */
      public void addDictValue(List<PlistNode> dicts)
      {
         if (this.pendingEntry != null)
         {
            this.pendingEntry.value = dicts;
            this.entries.add(this.pendingEntry);
         }
      }

      /**
       * Records and clears the entry only if appendArrayItem gave it a value; an entry with no
       * value stays pending.
       */
      public void endEntry()
      {
         if (this.pendingEntry != null)
         {
            if(pendingEntry.value != null)
            {
               this.entries.add(this.pendingEntry);
               this.pendingEntry = null;
            }
         }
      }

      /**
       * Scalar text such as a string, integer or real is stored unchanged, including an empty
       * string for a self-closing element.
       */
      public void addStringValue(String value)
      {
         if (this.pendingEntry != null)
         {
            this.pendingEntry.value = value;
            this.entries.add(this.pendingEntry);
         }
      }

      /**
       * Builds a comma-terminated list: items "1" and "2" give "1,2,". A null item or a missing
       * key is ignored.
       */
      public void appendArrayItem(String item)
      {
         if (this.pendingEntry == null || item == null)
         {
            return;
         }

         if(this.pendingEntry.value == null)
         {
            StringBuilder sb = new StringBuilder(item + ",");
            this.pendingEntry.value = sb;
         }
         else
         {
            StringBuilder arrays = (StringBuilder) this.pendingEntry.value;
            arrays.append(item + ",");
         }
      }
   }

   /**
    * Collects the array's dicts in order, flattening nested arrays into the same list. At the
    * first element child that is neither dict nor array, and only when a parent dict is given, the
    * array is taken as a list of scalars. The text of every element child is appended to the
    * parent's pending entry, the entry is closed and the loop stops. With no parent, such children
    * are skipped. When isKeyArray is false, every non-null dict collected, nested ones included,
    * also becomes an effect in the static effects list.
    */
   private static final List<PlistNode> parseArray(Node node, PlistNode parent, boolean isKeyArray)
   {
      List<PlistNode> list = new ArrayList<PlistNode>();
      if (node == null)
         return list;
      // Node type 1 is an element node; anything else yields an empty list.
      if (node.getNodeType() == 1)
      {
         NodeList children = node.getChildNodes();
         int childCount = children.getLength();
         for (int i = 0; i < childCount; ++i)
         {
            Node child = children.item(i);
            if (child.getNodeType() != 1)
               continue;
            String childName = child.getNodeName();
            if (childName.equals("dict"))
            {
               PlistNode dict = parseDict(child);
               list.add(dict);
            }
            else if (childName.equals("array"))
            {
               // Nested arrays pass true so their dicts are converted to effects only once, by the
               // outermost call.
               List<PlistNode> a = parseArray(child, null,true);
               for (PlistNode elm : a)
               {
                  list.add(elm);
               }
            }
            else if (parent != null)
            {
               // Restarts from the first child so items before this one are appended too.
               i = 0;
               if(childCount > 0)
               {
                  while(i < childCount)
                  {
                     Node item = children.item(i);
                     if(item.getNodeType() == 1)
                     {
                        String valueString = item.getTextContent();
                        parent.appendArrayItem(valueString);
                     }
                     ++i;
                  }
                  parent.endEntry();
               }
               break;
            }
         }
      }
      // not key array
      if(!isKeyArray)
      {
         // Only parse passes false, for arrays directly under the root.
         for(PlistNode element : list)
         {
            if (element == null)
               continue;
            MakingUpeffect effect = toEffect(element);
            effects.add(effect);
         }
      }
      return list;
   }

   /**
    * Walks the dict's children in order, pairing each key with the element that follows it. A node
    * with no child nodes at all returns null; otherwise a PlistNode is returned even if it holds
    * no entries. A nested dict is wrapped in a one-element list so the FacePart and EffectPart
    * readers treat it like an array of dicts.
    */
   private static final PlistNode parseDict(Node node)
   {
      PlistNode result = null;
      NodeList items = node.getChildNodes();
      int itemsLen = items.getLength();
      if (itemsLen == 0)
         return result;
      if (itemsLen > 0)
      {
         result = new PlistNode();
         for (int i = 0; i < itemsLen; ++i)
         {
            Node item = items.item(i);
            if (item.getNodeType() != 1)
               continue;
            String nodeName = item.getNodeName();
            String nodeValue = item.getTextContent();
            if (nodeName.equals("array"))
            {
               // For a scalar array, parseArray has already stored and closed the entry, so the
               // addDictValue that follows does nothing; for an array of dicts it stores the
               // returned list.
               List childList = parseArray(item, result, true);
               result.addDictValue(childList);
            }
            else if (nodeName.equals("key"))
            {
               result.beginEntry(nodeValue);
            }
            else if (nodeName.equals("dict"))
            {
               PlistNode child = parseDict(item);
               if (child != null)
               {
                  List l = new ArrayList();
                  l.add(child);
                  result.addDictValue(l);
               }
            }
            else
            {
               result.addStringValue(nodeValue);
            }
         }
      }
      return result;
   }

   /**
    * Applies every entry of one dict to a new MakingUpeffect; keys must match exactly as written
    * and unknown keys are skipped. Values are read through stringValues, so a key holding a dict
    * yields nothing for the scalar readers.
    */
   private static final MakingUpeffect toEffect(PlistNode dict)
   {
      List<PlistEntry> entries = dict.getEntries();
      if (entries == null)
         return null;
      MakingUpeffect result = new MakingUpeffect();
      for (PlistEntry entry : entries)
      {
         // ID feeds both the id and the weight with the same first integer.
         if (entry.key.equals("ID")) {
            int[] values = intValues(entry);
            if (values != null && values.length > 0){
               result.setID(values[0]);
               result.setWeight(values[0]);
            }
         }
         else if (entry.key.equals("Name")) {
            String strs[] = stringValues(entry);
            if(strs != null && strs.length > 0){
               result.setName(strs[0]);
            }
         }
         else if (entry.key.equals("GlobalLut")) {
            String strs[] = stringValues(entry);
            if(strs != null && strs.length > 0){
               // Only the text before the first comma is used, since stringValues splits on
               // commas.
               String value = strs[0];
               boolean bBaseDir = !isBlank(baseDir);
               File fBaseDir = new File(baseDir);
               // With resourceDir "res/skin", "lut.png" becomes "res/skin/lut.png" when that path
               // exists; otherwise the value is kept as written.
               if (bBaseDir && fBaseDir.exists())
               {
                  value = baseDir + strs[0];
               }
               result.setGlobalLut( value);
               result.setHaveGlobalLut(true);
            }
         }
         else if (entry.key.equals("FrontLut")) {
            String strs[] = stringValues(entry);
            if(strs != null && strs.length > 0){
               String value = strs[0];
               boolean bBaseDir = !isBlank(baseDir);
               File fBaseDir = new File(baseDir);
               if (bBaseDir && fBaseDir.exists())
               {
                  value = baseDir + strs[0];
               }
               result.setFrontLut( value);
               result.setHaveFrontLut(true);
            }
         }
         else if(entry.key.equals("DefauleAlphaRange")){
            int[] values = intValues(entry);
            // Each range needs at least two numbers, taken as minimum then maximum; a single
            // number leaves both unset and extra numbers are ignored.
            if(values != null && values.length > 1){
               result.setMinDefauleAlpha(values[0]);
               result.setMaxDefauleAlpha(values[1]);
            }
         }
         else if(entry.key.equals("EyeBowAlphaRange")){
            int[] values = intValues(entry);
            if(values != null && values.length > 1){
               result.setMinEyeBowAlpha(values[0]);
               result.setMaxEyeBowAlpha(values[1]);
            }
         }
         else if(entry.key.equals("EyeAlphaRange")){
            int[] values = intValues(entry);
            if(values!=null && values.length>1){
               result.setMinEyeAlpha(values[0]);
               result.setMaxEyeAlpha(values[1]);
            }
         }
         else if(entry.key.equals("MouthAlphaRange")){
            int[] values = intValues(entry);
            if(values!=null && values.length>1){
               result.setMinMouthAlpha(values[0]);
               result.setMaxMouthAlpha(values[1]);
            }
         }
         else if(entry.key.equals("BeautiAlphaRange")){
            int[] values = intValues(entry);
            if(values!=null && values.length>1){
               result.setMinBeautiAlpha(values[0]);
               result.setMaxBeautiAlpha(values[1]);
            }
         }
         else if(entry.key.equals("EyeHoleAlphaRange")){
            int[] values = intValues(entry);
            if(values!=null && values.length>1){
               result.setMinEyeHoleAlpha(values[0]);
               result.setMaxEyeHoleAlpha(values[1]);
            }
         }
         else if(entry.key.equals("BlusherAlphaRange")){
            int[] values = intValues(entry);
            if(values!=null && values.length>1){
               result.setMinBlusherAlpha(values[0]);
               result.setMaxBlusherAlpha(values[1]);
            }
         }
         else if(entry.key.equals("GlobalLutAlphaRange")){
            int[] values = intValues(entry);
            if(values!=null && values.length>1){
               result.setMinGlobalLutAlpha(values[0]);
               result.setMaxGlobalLutAlpha(values[1]);
            }
         }
         else if (entry.key.equals("EyeBowPoints")) {
            int[] values = intValues(entry);
            if(values!=null && values.length>0){
               result.setEyeBowPoints(values);
               result.setHaveEyeBowPoint(true);
            }
         }
         else if (entry.key.equals("FacePart")) {
            // The FacePart value must be a dict or an array of dicts, because parseFaceParts casts
            // it to a list.
            ArrayList<FacePart> values = parseFaceParts(entry);
            if(values!=null){
               result.setFacePart(values);
            }
         }
         else if(entry.key.equals("EffectPart")){
            ArrayList<EffectPart> values = parseEffectParts(entry);
            if(values!=null){
               result.setEffectPart(values);
            }
         }
      }
      // Called once after all entries are applied, so it sees every value set above.
      result.setFacePartAlpha();
      return result;
   }

   /**
    * Returns an empty list when neither the stream nor the decrypted content parses, otherwise the
    * effects found, possibly none. loadDocument closes the stream on failure, and the finally
    * block below closes it after a successful walk.
    */
   public static ArrayList<MakingUpeffect> parse(InputStream in, String enkiPath, String resourceDir)
         throws ParserConfigurationException
   {
      // The builder is configured only once; external entities and external DTD loading are
      // switched off before it is created.
      if (document == null || documentBuilder == null)
      {
         DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
         disableFeature(docBuilderFactory, "http://xml.org/sax/features/external-general-entities");
         disableFeature(docBuilderFactory, "http://xml.org/sax/features/external-parameter-entities");
         disableFeature(docBuilderFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
         docBuilderFactory.setIgnoringComments(true);
         docBuilderFactory.setIgnoringElementContentWhitespace(true);
         docBuilderFactory.setValidating(false);
         documentBuilder = docBuilderFactory.newDocumentBuilder();
         document = documentBuilder.newDocument();
      }
      // loadDocument returns true on failure.
      boolean isError = loadDocument(in);
      boolean isLoaded = !isError;
      if (isError == true)
      {
         // plain parsing failed: fall back to the decrypted file content
         try
         {
            String encode ="UTF-8";
            // The fallback reads the file at enkiPath through MakeupJNIConfig.decryptFile and
            // parses its text as UTF-8 bytes; when that text is null or empty, the original stream
            // is parsed again.
            String xmlStr = MakeupJNIConfig.instance().decryptFile(enkiPath);

            if (xmlStr!= null && xmlStr.length() > 0)
            {
               in = new ByteArrayInputStream(xmlStr.getBytes(encode));
            }
            try
            {
               document = documentBuilder.parse(in);
               isLoaded = true;
            }
            catch (SAXException e)
            {
               e.printStackTrace();
            }
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      if (!isLoaded)
      {
         // A failed load yields an empty list rather than null.
         return new ArrayList<MakingUpeffect>();
      }

      baseDir = "";
      if(!isBlank(resourceDir)){
         // For example, "res/skin" becomes "res/skin/", and path values are appended to this
         // prefix.
         baseDir = resourceDir + "/";
      }
      if (in == null){
         return null;
      }

      // A fresh list for this call; parseArray below appends to it.
      effects = new ArrayList<MakingUpeffect>();
      try
      {
         // normalize merges adjacent text nodes so that getTextContent returns whole values.
         document.normalize();
         Element root = document.getDocumentElement();
         NodeList items = root.getChildNodes();
         if (items != null)
         {
            int itemsLen = items.getLength();
            for (int i = 0; i < itemsLen; ++i)
            {
               Node item = items.item(i);
               String itemName = item.getNodeName();
               // Non-element children are skipped, and element children other than array and dict
               // are ignored.
               if (item.getNodeType() != 1)
                  continue;
               else if (itemName.equals("array"))
               {
                  // a top-level array adds its dicts to effects itself
                  parseArray(item, null,false);
               }
               else if (itemName.equals("dict"))
               {
                  PlistNode dict = parseDict(item);
                  if (dict != null)
                  {
                     // A dict directly under the root is itself one effect.
                     MakingUpeffect effect = toEffect(dict);
                     effects.add(effect);
                  }
               }
            }
         }
      }
      finally
      {

         try
         {
            // Closes whichever stream was parsed: the caller's stream or the buffer of decrypted
            // text.
            in.close();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      if(effects!=null&&effects.size()>0){
         Debug.d("lier", "Parse from " + enkiPath + " result effect length =" + effects.size());
      }
      else{
         Debug.e("lier", "failed parse from " + enkiPath);
      }
      return effects;
   }

   /**
    * Parses in into the shared document and reports failure rather than success, so false means
    * parsed. On failure the stream is closed here; on success it stays open for parse to close
    * after the walk.
    */
   private static boolean loadDocument(InputStream in)
   {
      boolean isError = true;
      try
      {
         document = documentBuilder.parse(in);
         isError = false;
         return false;
      }
      catch (SAXException e)
      {
         e.printStackTrace();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      finally
      {
         // the stream is only closed when parsing failed
         if (isError)
         {
            try
            {
               in.close();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      return true;
   }

   /**
    * Turns a parser feature off; a factory that rejects the feature only prints the error, and the
    * builder is still created without it.
    */
   private static void disableFeature(DocumentBuilderFactory factory, String feature)
   {
      try
      {
         factory.setFeature(feature, false);
      }
      catch (ParserConfigurationException e)
      {
         e.printStackTrace();
      }
   }

   private static boolean isBlank(String targetString)
   {
      return targetString == null || targetString.length() == 0 || targetString.equals("");
   }

   /**
    * Removes spaces, skips empty pieces and truncates each number toward zero through float: "3.7"
    * gives 3 and "-2.5" gives -2. A piece that fails to parse leaves 0 in its slot; null input, or
    * input with only empty pieces, gives null.
    */
   private static int[] parseIntArray(String[] strs)
   {
      int[] values = null;
      if(strs!=null)
      {
         ArrayList<String> realStrs = new ArrayList<String>();
         for (String v : strs)
         {
            v = v.replace(" ", "");
            if (v.length() == 0 || v.equals(""))
            {
               continue;
            } else
            {
               realStrs.add(v);
            }

         }
         if (realStrs.size() > 0)
         {
            values = new int[realStrs.size()];
            for (int i = 0; i < realStrs.size(); i++)
            {
               String tmp = realStrs.get(i);
               try
               {
                  // Out-of-range floats clamp when cast, so "1e10" gives 2147483647.
                  float f = Float.parseFloat(tmp);
                  values[i] = (int) f;
               } catch (Exception e)
               {
               }
            }
         }
      }
      return values;
   }

   /**
    * Builds a FacePart from one dict; a null node, which comes from a dict with no child nodes,
    * gives null.
    */
   private static FacePart toFacePart(PlistNode facePartDict){
      if(facePartDict==null){ return null; }
      FacePart result = new FacePart();
      List<PlistEntry> entries = facePartDict.getEntries();
      for (PlistEntry entry : entries)
      {
         if(entry.key.equals("MaskPath")){
            String masks[] = stringValues(entry);
            if(masks != null && masks.length > 0){
               String value = masks[0];
               boolean bBaseDir = !isBlank(baseDir);
               File fBaseDir = new File(baseDir);
               if (bBaseDir && fBaseDir.exists())
               {
                  value = baseDir + masks[0] ;
               }
               result.setMaskPath(value);
               result.setHaveMask(true);
            }
         }
         else if(entry.key.equals("VscoPath")){
            String values[] = stringValues(entry);
            if(values!=null && values.length>0){
               String value = values[0];
               boolean bBaseDir = !isBlank(baseDir);
               File fBaseDir = new File(baseDir);
               if (bBaseDir && fBaseDir.exists())
               {
                  value = baseDir + values[0] ;
               }
               result.setVscoPath(value);
               result.setHaveVsco(true);
            }
         }
         else if(entry.key.equals("ORGBA")){
            int[] values = intValues(entry);
            // ORGBA needs at least five numbers in O, R, G, B, A order; Rectangle below needs
            // four, as left, top, width and height.
            if(values!=null && values.length>4){
               result.setORGBA_O(values[0]);
               result.setORGBA_R(values[1]);
               result.setORGBA_G(values[2]);
               result.setORGBA_B(values[3]);
               result.setORGBA_A(values[4]);
            }
         }
         else if(entry.key.equals("Rectangle")){
            int[] values = intValues(entry);
            if(values!=null && values.length>3){
              result.setRectangle_left(values[0]);
              result.setRectangle_top(values[1]);
              result.setRectangle_width(values[2]);
              result.setRectangle_height(values[3]);
            }
         }
         else if(entry.key.equals("FilterType")){
            int[] values = intValues(entry);
            if(values!=null && values.length>0){
               result.setFilterType(values[0]);
            }
         }
         else if(entry.key.equals("MUType")){
            int[] values = intValues(entry);
            if(values!=null && values.length>0){
               result.setMUType(values[0]);
            }
         }
         else if(entry.key.equals("Parameter")){
            int[] values = intValues(entry);
            if(values!=null && values.length>0){
               result.setParameter(values[0]);
            }
         }
         else if(entry.key.equals("FaceMeshParameter")){
            // FaceMeshParameter keeps the whole array as floats rather than only its first value.
            float[] values = floatValues(entry);
            if(values!=null&&values.length>0){
               result.setmFaceMeshParameter(values);
            }
         }
         else if(entry.key.equals("MakeUpSequence")){
            int[] values = intValues(entry);
            if(values!=null&&values.length>0){
               result.setMakeupSequence(values[0]);
            }
         }
      }
      return result;
   }

   private static ArrayList<FacePart> parseFaceParts(PlistEntry facePartList){
      if(facePartList==null){ return null; }

      // A String or StringBuilder value throws ClassCastException at this cast. Null nodes become
      // null parts in the result rather than being skipped.
      List list = (List<PlistNode>) facePartList.value;
      ArrayList<FacePart> mFaceParts = new ArrayList<FacePart>();
      if (list != null)
      {
         for (int i = 0; i < list.size(); ++i)
         {
            PlistNode node = (PlistNode) list.get(i);
            FacePart part = toFacePart(node);
            mFaceParts.add(part);
         }
      }
      return mFaceParts;
   }

   /**
    * Same conversion as parseFaceParts, applied to EffectPart dicts through toEffectPart.
    */
   private static ArrayList<EffectPart> parseEffectParts(PlistEntry effectPartList){
      if(effectPartList==null){ return null; }

      List list = (List<PlistNode>) effectPartList.value;
      ArrayList<EffectPart> mEffectParts = new ArrayList<EffectPart>();
      if (list != null)
      {
         for (int i = 0; i < list.size(); ++i)
         {
            PlistNode node = (PlistNode) list.get(i);
            EffectPart part = toEffectPart(node);
            mEffectParts.add(part);
         }
      }
      return mEffectParts;
   }

   /**
    * Applies the five known keys of one effect-part dict. FocusNumber is read as a float,
    * FocusBlurStyle as a path prefixed with baseDir, and the others as their first integer.
    */
   private static EffectPart toEffectPart(PlistNode effectPartDict){
      if(effectPartDict==null){ return null; }
      EffectPart result = new EffectPart();
      List<PlistEntry> entries = effectPartDict.getEntries();
      for (PlistEntry entry : entries)
      {
         if(entry.key.equals("EffectType")){
            int[] values = intValues(entry);
            if(values!=null && values.length>0){
                  result.setEffectType(values[0]);
            }
         }
         else if(entry.key.equals("OpenFocusBlur")){
            int[] values = intValues(entry);
            if(values!=null && values.length>0){
               result.setmOpenFocusBlur(values[0]);
            }
         }
         else if(entry.key.equals("NeedFocusFaceMask")){
            int[] values = intValues(entry);
            if(values!=null && values.length>0){
               result.setmNeedFocusFaceMask(values[0]);
            }
         }
         else if(entry.key.equals("FocusNumber")){
            float[] values = floatValues(entry);
            if(values!=null && values.length>0){
               result.setmFocusNumber(values[0]);
            }
         }
         else if(entry.key.equals("FocusBlurStyle")){
            String[] values = stringValues(entry);
            if(values!=null&&values.length>0){
               String value = values[0];
               boolean bBaseDir = !isBlank(baseDir);
               File fBaseDir = new File(baseDir);
               if (bBaseDir && fBaseDir.exists())
               {
                  value = baseDir + values[0] ;
               }
               result.setFocusStyle(value);
            }
         }
      }
      return result;
   }

   /**
    * Same cleanup as parseIntArray but keeps fractions; an unparseable piece leaves 0.0.
    */
   private static float[] parseFloatArray(String[] strs)
   {
      float[] values = null;
      if(strs!=null)
      {
         ArrayList<String> realStrs = new ArrayList<String>();
         for (String v : strs)
         {
            v = v.replace(" ", "");
            if (v.length() == 0 || v.equals(""))
            {
               continue;
            } else
            {
               realStrs.add(v);
            }

         }
         if (realStrs.size() > 0)
         {
            values = new float[realStrs.size()];
            for (int i = 0; i < realStrs.size(); i++)
            {
               String tmp = realStrs.get(i);
               try
               {
                  float f = Float.parseFloat(tmp);
                  values[i] = f;
               } catch (Exception e)
               {
               }
            }
         }
      }
      return values;
   }

   private static int[] intValues(PlistEntry entry)
   {
      String strs[] = stringValues(entry);
      return parseIntArray(strs);
   }

   private static float[] floatValues(PlistEntry entry)
   {
      String strs[] = stringValues(entry);
      return parseFloatArray(strs);
   }

   /**
    * Turns an entry's scalar value into comma-separated pieces after removing every ';', '{' and
    * '}'. For example, "{1, 2};" yields "1" and " 2", which the number parsers then strip of
    * spaces. A list value or a null entry gives null.
    */
   private static String[] stringValues(PlistEntry entry)
   {
      if(entry == null){ return null; }

      String values;
      if(entry.value instanceof StringBuilder)
      {
         StringBuilder sb = (StringBuilder)entry.value;
         int len = sb.length();
         if(len <= 0){  return null; }
         // The trailing comma from appendArrayItem is deleted from the stored builder itself, so
         // "1,2," becomes "1,2", and later calls on the same entry find no trailing comma to
         // remove.
         int pos = sb.lastIndexOf(",");
         if(pos > 0 && pos == (len - 1))
         {
            sb.deleteCharAt(pos);
         }
         values = sb.toString();
      }
      else if(entry.value instanceof String)
      {
         values = (String) entry.value;
         if(values == null){  return null; }
         int len = values.length();
      }
      else
      {
         return null;
      }


      values = values.replace(";","");
      values = values.replace("{","");
      values = values.replace("}","");
      // split drops trailing empty strings, but an empty value still gives one empty piece.
      return values.split(",");
   }
}
