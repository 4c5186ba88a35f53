/*
 * Serves a search page for stored processes and reports held as metadata, in three entry points
 * that share state through the HTTP session. frames writes a frameset page: an optional banner
 * frame, a form frame that loads search.jsp with the current path and action, and an empty results
 * frame. find builds a metadata filter from the match text and type, then runs the search. It
 * turns each hit's path into folder nodes and one leaf per program, and writes the tree either as
 * nested XML elements or as an HTML tree table. In HTML mode find stores the tree and an action
 * provider in the session. update looks them up by the key find put into the controller URL, so
 * update only has work to do after find has run in the same session.
 */
package com.ralnoro.services.storedprocess.webapp;

import com.ralnoro.actionprovider.HttpActionProvider;
import com.ralnoro.publicobjects.storedprocessreport.StoredProcessReportInterface;
import com.ralnoro.services.information.AssociationPathComponent;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.servlet.tbeans.html.TreeTableView;
import com.ralnoro.servlet.tbeans.models.TreeTableNode;
import com.ralnoro.servlet.tbeans.tableview.TableCellRenderer;
import com.ralnoro.servlet.tbeans.tableview.html.CellContentsSimpleTemplateRenderer;
import com.ralnoro.servlet.tbeans.tableview.html.DefaultTableHeaderRenderer;
import com.ralnoro.servlet.util.Components;
import com.ralnoro.text.Message;
import com.ralnoro.util.Strings;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

class Search
{
   /**
    * Results whose lowercased path ends with one of these names, lowercased, are left out of the
    * tree and out of the result count.
    */
   private static String[] SKIPPED_SAMPLES =  {"Sample: Shoe Sales by Region(StoredProcess)", "Sample: Shoe Sales Graphics(StoredProcess)"};  
   static void frames(Output outStream, UserContextInterface user, boolean banner, 
                      String path, long action, int type)
   {
      // Bit 0x800 of the output's debug flags decides whether stack traces are printed after an
      // error.
      boolean debug = (outStream.debug & 0x800) != 0;
   
      try
      {
         // The localized title is used both for the HTML title and for the banner set up on the
         // next lines.
         String indtitle = Misc.getMessage("SearchTitle.txt", outStream.locale);
         // The current URI is stored under the same name in both request and session scope before
         // any frame content is written.
         outStream.request.setAttribute("SASStoredProcessURI", outStream.getURI());
         outStream.session.setAttribute("SASStoredProcessURI", outStream.getURI());
         outStream.setupBanner(indtitle);

         String jsploc = outStream.request.getContextPath() + "/jsp/banner.jsp?_top_matter=true&_bottom_matter=true";
         String formloc = outStream.request.getContextPath() + "/jsp/search.jsp?";

         // The _action parameter is added to the form URL only when a bit other than 0x4000 is
         // set. For an action of exactly 0x4000 the form loads with no _action at all.
         String addact = Misc.expandAction(action);
         if ((action & ~0x4000L) != 0)
         {
            formloc += "_action=" + addact + "&";
         }
         // The path is URL-encoded with the request's input encoding. It follows either the "?" or
         // the "&" left by the action parameter, so the URL stays well formed in both cases.
         if (path != null && path.length() > 0)
         {
            formloc += "_path=" + URLEncoder.encode(path, outStream.inputEncoding);
         }

         // The text writer is set up only if no earlier call has already set one.
         if (outStream.outText == null)
         {
            outStream.setTextContent(null);
         }

         outStream.writeln("<html><head><title>" + indtitle + "</title>\n");

         if (banner)
         {
            String onload = "";
            // When the BannerRows init parameter is missing or is not a positive integer, the
            // banner row defaults to 75 and an onload script resizes it.
            String rows = Misc.getInitParam(outStream.session, "BannerRows");
            if (rows == null || Misc.getInt(rows, 0) <= 0)
            {
               rows = "75";
               onload = "onload=\"stp_fixSize()\"";
               // The script measures the body of the top window's first frame and sets the
               // frameset rows to that height followed by "*", so the banner row fits its rendered
               // content.
               outStream.writeln("<script>\n" +
                                 "function stp_fixSize() {\n" +
                                 "var rectObject = window.top.frames[0].document.body.getBoundingClientRect();  " + 
                                 "document.body.rows = Math.round(rectObject.bottom - rectObject.top) + \", *\"\n}\n" + 
                                 "</" + "script>");
            }
            outStream.writeln("<frameset " + onload + " rows=\"" + rows + ",*\" class=\"\" framespacing=\"1\">" +
                              "\n  <frame name=\"_stpBanner\"  src=\"" + jsploc + "\" " + 
                              "class=\"\" frameborder=\"0\" scrolling=\"no\" noresize></frame>\n");
         }

         // The inner frameset gives 18% of the height to the search form, which loads formloc, and
         // the rest to an empty frame named _stpSearchTable.
         outStream.writeln("<frameset rows=\"18%,*\" class=\"\">" +
                           "\n  <frame name=\"_stpSearchForm\" src=\"" + formloc + "\" " + 
                           "class=\"\" frameborder=\"1\" scrolling=\"auto\"></frame>" +
                           "\n  <frame name=\"_stpSearchTable\" class=\"dataEntryBG\" frameborder=\"1\" scrolling=\"auto\"></frame>" +
                           "\n</frameset>");
         // The outer frameset is closed only when it was opened with the banner above.
         if (banner)
         {
            outStream.writeln("</frameset>\n");
         }
         outStream.writeln("</html>\n");
         outStream.flush();

      }
      catch (Exception e)
      {
         // Any failure while building the page is reported with code -105. The page is closed only
         // when this output is not included in another page.
         outStream.httpError(user, Misc.getMessage("SPError.txt", outStream.locale),
                             Message.format(Misc.getMessage("SearchError.txt", outStream.locale), outStream.getError(e)),
                             -105, null);
	 if (debug) outStream.printTrace(e);
         if (!outStream.included)
         {
            outStream.writeln("</body></html>");
            outStream.close();
         }
      }
   }


   /**
    * Finds stored processes and reports that match the text and writes them as a tree.
    * properties_to_match picks the field to search (name, description or keywords, defaulting to
    * name). return_properties lists extra columns as comma-separated names. filterPath limits
    * results to one folder. type 2 selects reports, type 1 selects stored processes, and type 0
    * selects both.
    */
   static void find(Output outStream, UserContextInterface user, String match, String properties_to_match, 
                    String[] return_properties, String filterPath, long action, int type)
   {

      int num = 0;
      TreeTableNode rootNode = null;
      TreeTableNode fnode = null;
      // Folder nodes are keyed by lowercased repository, root and path segments joined with sep.
      // The TreeMap keeps the keys sorted, and that order later decides the order of siblings in
      // the tree.
      Map nodes   = new TreeMap();
      // Leaf nodes use the same key as their folder plus the lowercased program name, so a leaf's
      // parent key is everything before the last sep.
      Map progs   = new TreeMap();
      ArrayList cols = null;

      boolean debug   = (outStream.debug & 0x800) != 0;
      /* XML output requested */
      boolean xml     = ((action & 0x8000L) != 0);
      boolean sawdesc = false;
      boolean refresh = false;
      // A non-printing separator joins the key segments. Because it sorts below the printable
      // characters, a folder "a" and all of its children sort before a sibling "ab".
      char sep = (char)15;

      String fstr = null;
      String fxstr = null;
      String updatekey = "";
      String atype = "";

      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", outStream.locale);

      boolean filtering = false;
      boolean meta = false;
      // Index 0 is the name column, and every requested column adds one more.
      int numberCols = 1;
      // Links on the result leaves carry the caller's action without bits 0x4000 and 0x80000.
      long new_action = (action & ~0x4000L & ~0x80000L);

      /* Characters to be replaced in description tooltip */

      char[] specialCharacters = {'\n', ';', '"', '&'};
      // The replacement strings line up with specialCharacters by position, and both arrays have
      // four entries.
      String[] repstr = {" ", " ", " ", " "};
      String urlType = "";
      String treetitle = Misc.getInitParam(outStream.session, "TreeTitle");

      // The TreeTitle init parameter wins when set. Otherwise reports get ReportTitle and every
      // other type gets SPTitle.
      if (type == 2)
      {
	 if (treetitle == null) treetitle = Misc.getMessage("ReportTitle.txt", outStream.locale);
      }
      else if (type == 1)
      {
	 if (treetitle == null) treetitle = Misc.getMessage("SPTitle.txt", outStream.locale);
      }
      else
      {
	      if (treetitle == null) treetitle = Misc.getMessage("SPTitle.txt", outStream.locale);
      }

      // The page header is written only when no earlier call has set up output. In XML mode no
      // HTML header is written at all.
      if (outStream.outText == null)
      {
         if (xml)
         {
            outStream.setXMLContent();
	 }
         else
         {
            outStream.setTextContent(null);
            if (!outStream.included) 
            {
               outStream.writeln(outStream.docType + "\n<!-- Copyright(C) 2002-2011, Example Software Ltd., " + 
                                 "Anytown, EX, Exampleland. All Rights Reserved -->\n");
               outStream.writeln("<html><head><title>"+treetitle+"</title>");
	       }
               // The style block is written even when the page is included, while the doctype,
               // head and body tags are written only for a standalone page.
               outStream.writeln(outStream.getStyle(user));
            // Bit 0x80000 calls enableRMB here and later adds header renderers to each column.
            if ((action & 0x80000L) != 0)
            {
               outStream.enableRMB();
            }
            Components.init(outStream.outText, outStream.request);
            if (!outStream.included) 
            {
               outStream.setTimeout();
               outStream.writeln("</head><body>");
            }
         }
      }

      try
      {

         MetadataInterface p = null;

/*
   Create metadata request...
*/

         Filter filter = new Filter();
         filter.setType("Transformation");

         FilterComponent spComp = null;
         // For type 0 the component matches PublicType Report.StoredProcess and adds a
         // StoredProcess sub-component with aggregation 1. Type 2 matches only the first value,
         // and type 1 matches only the second.
         if (type == 2 || type == 0)
         {
            spComp = new FilterComponent("PublicType", 0, "Report.StoredProcess");
            if (type == 0)
            {
   	       FilterComponent subComp = new FilterComponent("PublicType", 0, "StoredProcess");
               spComp.addComponent(subComp);
   	       spComp.setAggregation(1);
            }
         }
         else
         {
            spComp = new FilterComponent("PublicType", 0, "StoredProcess");
         }

         // Every search requires IsHidden equal to "0". At most one match criterion is added under
         // this component, and the type component is added after it.
         FilterComponent mainComp = new FilterComponent("IsHidden", 0, "0");
         // An unrecognized property name, like an empty or null match, adds no criterion, so every
         // visible object of the chosen type is returned.
         if (properties_to_match == null) properties_to_match = "name";
         if (properties_to_match.equalsIgnoreCase("name"))
         {
            if (match != null && match.length() > 0)
            {
	             FilterComponent subComp = new FilterComponent("Name", 1, match);
               mainComp.addComponent(subComp);
	          }
         }
         else if (properties_to_match.equalsIgnoreCase("description"))
         {
            if (match != null && match.length() > 0)
            {
	              FilterComponent subComp = new FilterComponent("Desc", 1, match);
               mainComp.addComponent(subComp);
	          }
         }
         else if (properties_to_match.equalsIgnoreCase("keywords"))
         {
            if (match != null && match.length() > 0)
            {
               // A keyword match follows the Keywords association to Keyword objects and compares
               // their Name with operator 0, while name and description matches use operator 1.
               AssociationPathComponent apc = new AssociationPathComponent();
               apc.setAssociationPath("Keywords", "Keyword");
               apc.setAttributeCriteria(new FilterComponent("Name", 0, match));
               mainComp.addAssociationPathComponent(apc, 0);
	             }
         }
         mainComp.setAggregation(0);
         mainComp.addComponent(spComp);
         filter.setFilterComponent(mainComp);
         filter.setOMRFlags(16);

/*
   Convert path string to filter values...
*/

	      if (filterPath != null)
         {
            // fstr is compared against each result's lowercased path. fxstr swaps each slash for
            // sep and, when it is longer than seven characters, drops the first seven
            // ("metaobj".length()) so it can be compared with the node keys built below.
            filtering = true;
            fstr = filterPath.toLowerCase();
            fxstr = fstr.replace('/', sep);
            if (fxstr.length() > 7) fxstr = fxstr.substring("metaobj".length());
            // The trailing slash makes the path prefix test on each result match only this folder and its
            // contents. Without it, "a/b" would also match a sibling such as "a/bc".
            fstr += "/";
         }

/*
   Create columns list (valid values are: description, keywords, createdate, moddate)...
*/

	      if (return_properties != null)
         {
            // Each array entry may hold several names. For example, {"description,keywords"} gives
            // cols [description, keywords], sets numberCols to 3 and sets refresh to true. Invalid
            // names are kept here and rejected only when the first result is processed.
            cols = new ArrayList();
            for (int i = 0; i < return_properties.length; i++)
            {
               StringTokenizer st = new StringTokenizer(return_properties[i], ",");
               while (st.hasMoreTokens())
               {
                  String token = st.nextToken();
                  cols.add(token);
                  numberCols++;
                  // Only the description column is read without refreshing. Any other column
                  // forces p.refresh() on every result.
                  if (!token.equalsIgnoreCase("description")) refresh = true;
               }
            }
         }

/*
   Search...
*/

         ServerInterface infoServer = user.getAuthServer();
         // The search runs on the user's authentication server with the filter built above.
         List spList = infoServer.search(filter);

/*
   Only include requested content in the tree...
*/

         if (spList.size() > 0)
         {
	   // Only stored process and stored process report objects are handled, and any other result
	   // type is skipped. urlType and atype are overwritten for each hit, so after the loop atype
	   // holds the type of the last hit handled.
	   for (int j = 0; j < spList.size(); j++)
            {
               Object ob = spList.get(j);
               Object o = null;

               if (ob instanceof StoredProcessInterface)
               {
                  o = ob;
		             urlType = "_program=";
		             atype = "storedprocess";
               } 
               else if (ob instanceof StoredProcessReportInterface)
               {
                  o = ob;
		             urlType = "_report=";
		             atype = "report";
               }
               if (o != null)
               {
                  // p is assigned outside the inner try so that the catch block can log the name
                  // of the object that failed.
                  p = (MetadataInterface) o;
                  try
                  {
                     if (refresh) p.refresh();
                     String key = "";
                     PathUrl pathURL = p.getPathUrl();
                     // The whole path URL is lowercased, so both the folder filter and the sample
                     // check ignore case.
                     String pstr = pathURL.toString().toLowerCase();
                     if (!filtering || pstr.startsWith(fstr))
                     {
                        boolean needToSkip = false;
                        for(String sampleName : SKIPPED_SAMPLES)
                        {
                           if (pstr.endsWith(sampleName.toLowerCase()))
                           {
                               needToSkip = true;
                               break;
                           }
                        }
                        if (!needToSkip)
                        {
                           num++;
                           if (pathURL != null)
                           {
                              String   repos = pathURL.getRepository();

                              // The repository name is the first key segment and a top-level node
                              // of the tree.
                              key = repos.toLowerCase();
                              if (!nodes.containsKey(key))
                              {
                                 // The metaserver repository is shown under the configured tree
                                 // title instead of its own name. It becomes the only branch shown
                                 // when the tree is dumped.
                                 if (key.equals("metaserver"))
                                 {
                                    TreeTableNode tnode = new TreeTableNode(new String[] {treetitle});
                                    nodes.put(key, tnode);
                                    fnode = tnode;
                                    meta = true;
                                 }
                                 else
                                 {
                                    TreeTableNode tnode = new TreeTableNode(new String[] {repos});
                                    nodes.put(key, tnode);
                                    // A node becomes the filter node only when its full key equals
                                    // fxstr. The same test runs for the root and folder levels.
                                    if (filtering)
                                    {
                                       if (key.equals(fxstr)) fnode = tnode;
                                    }
                                 }
                              }

                              // The root tree, when present, adds the second key segment.
                              String root = pathURL.getRootTree();
                              if (root != null)
                              {
                                 key += sep + root.toLowerCase();
                                 if (!nodes.containsKey(key))
                                 {
                                    TreeTableNode tnode = new TreeTableNode(new String[] {root});
                                    nodes.put(key, tnode);
                                    if (filtering)
                                    {
                                       if (key.equals(fxstr)) fnode = tnode;
                                    }
                                 }
                              }

                              String path = pathURL.getPath();
                              if (path != null)
                              {
                                 // Each folder prefix gets its own node, so every ancestor of a
                                 // leaf exists before the tree is linked. Example: repository
                                 // "Foundation", root "Shared" and path "Sales/West" give the keys
                                 // foundation, foundation␏shared, foundation␏shared␏sales and
                                 // foundation␏shared␏sales␏west.
                                 StringTokenizer st = new StringTokenizer(path, "/");
                                 while (st.hasMoreTokens())
                                 {
                                    String token = st.nextToken();
                                    if (token != null)
                                    {
                                        key += sep + token.toLowerCase();
                                       if (!nodes.containsKey(key))
                                       {
                                          TreeTableNode tnode = new TreeTableNode(new String[] {token});
                                          nodes.put(key, tnode);
                                          if (filtering)
                                          {
                                             if (key.equals(fxstr)) fnode = tnode;
                                          }
                                       }
                                    }
                                 }
                              }

                              String name = pathURL.getName();
                              key += sep + name.toLowerCase();

                              // The " (report)" suffix lets a report and a stored process with the
                              // same name in the same folder both be kept. The suffix has no sep
                              // in it, so the parent lookup still cuts at the folder boundary.
                              if ( atype.equals("report") ) 
                                 key += " (report)";

                              // When two hits share a key, the first one wins and later ones are
                              // dropped.
                              if (!progs.containsKey(key))
                              {
                                 // The link points back to this servlet with _program= or _report=
                                 // and the URL-encoded, trimmed path. The XML output later
                                 // recovers the path from this query string.
                                 String link = outStream.getURI() + "?_action=" + 
                                               Misc.expandAction(new_action) + "&" + urlType +
                                               URLEncoder.encode(Misc.trimPath(pathURL.toString()), outStream.inputEncoding);
                                 String[] colData = new String[numberCols];
                                 // The name gets a leading space for display, and the XML output
                                 // trims it off again.
                                 colData[0] = " " + name;

	                      	       if (cols != null)
                                 {
                                    for (int i = 0; i < cols.size(); i++)
                                    {
                                       if (((String)cols.get(i)).equalsIgnoreCase("description"))
                                       {
                                          colData[1+i] = Output.htmlEncode(p.getDescription());
                                          sawdesc = true;
                                       }
                                       else if (((String)cols.get(i)).equalsIgnoreCase("keywords"))
                                       {
                                          // The keyword collection's text form is stripped of its
                                          // first and last characters when it starts with '['. For
                                          // example, "[sales, west]" becomes "sales, west", while
                                          // "[]" is no longer than two characters and becomes a
                                          // single space.
                                          String keywords = Output.htmlEncode(p.getKeywords().toString());
	                                       	if (keywords != null && keywords.length() > 2) 
                                          {
                                             if (keywords.charAt(0) == '[')
                                                keywords = keywords.substring(1, keywords.length() -1);
                                          }
                                          else
                                          {
                                             keywords = " ";
                                          }
	                                       	colData[1+i] = keywords;
                                       }
                                       else if (((String)cols.get(i)).equalsIgnoreCase("createdate"))
                                       {
                                          // Dates are formatted as year-month-day in the request
                                          // locale.
                                          colData[1+i] = df.format(p.getCreateDate());
                                       }
                                       else if (((String)cols.get(i)).equalsIgnoreCase("moddate"))
			                                    {
                                          colData[1+i] = df.format(p.getModifyDate());
                                       }
                                       else
                                       {
                                          // An unrecognized column name abandons the whole search.
                                          // It is reported as an XML message or as HTTP error
                                          // -105, and the page is closed when not included.
                                          if (xml)
                                          {
	                                          outStream.xmlMessage(
                                   	          Message.format(Misc.getMessage("InvalidColumn.txt", outStream.locale),
			 				                                               Output.htmlEncode((String)cols.get(i))));
                                          }
                                          else
                                          {
                                             outStream.httpError(user, Misc.getMessage("SPError.txt", outStream.locale),
                                             Message.format(Misc.getMessage("InvalidColumn.txt", outStream.locale),
                                             Output.htmlEncode((String)cols.get(i))),
                                             -105, null);
                                          }
                                          if (!outStream.included)
                                          {
                                             if (!xml) outStream.writeln("</body></html>");
                                             outStream.close();
                                          }
                                          return;
                                       }
                                    }
                                 }

		                                 TreeTableNode tn = new TreeTableNode(null, colData, link);
                                 // The link target is chosen in this order: the output's target,
                                 // then, when bit 0x400 is set, the Target init parameter or a
                                 // per-session window name, and otherwise _self.
                                 if (outStream.target != null && outStream.target.length() > 0)
                                 {
		                                    tn.setTarget(outStream.target);
                                 }
		                                 else if ((action & 0x400L) != 0)
		                                 {
		                                    String initTarget = Misc.getInitParam(outStream.session, "Target");
		                                    if (initTarget != null)
		                                    {
		                                       tn.setTarget(initTarget);
                                       }
		                                    else
		                                    {
                                          // The session hash is masked to an unsigned value, so a
                                          // hash of -1 gives "_stpResults_4294967295".
                                          String unique = String.valueOf(outStream.session.hashCode() & 0xFFFFFFFFL);
                                          tn.setTarget("_stpResults_" + unique);
		                                    }
                                 }
                                 else
                                 {
		                                    tn.setTarget("_self");
		                                 }
                                 String desc = p.getDescription();
                                 // sawdesc is set in the column loop above whenever a description
                                 // column is requested. In that case the tooltip shows only the
                                 // name, because the description is already visible in its column.
                                 if (desc != null && !sawdesc)
                                 {
                                    // Newlines, semicolons, quotes and ampersands in the
                                    // description become spaces before it goes into the tooltip.
                                    desc = Strings.replace(desc, specialCharacters, repstr);
                                    tn.setTitle(Output.htmlEncode(name) + " - " + Output.htmlEncode(desc));
                                 }
	                               else
                                 {
	                                  tn.setTitle(Output.htmlEncode(name));
	                              }
                                 tn.setNodeType(atype);
                                 if ( atype.equals("report") )
                                 {
                                    tn.setDefaultImage("StoredProcessReport.gif");
                                 }
                                 progs.put(key, tn);
                              }
                           }
                        }
                     }
                  }
                  catch (Exception e)
                  {
                     // A failure on one object skips only that object, and it is logged only in
                     // debug mode. num may already have been incremented for it.
                     if (debug) 
                     {
                        outStream.writeln(Message.format(Misc.getMessage("Metadata.txt", outStream.locale), 
                                          p.getName(), outStream.getError(e)));
                        outStream.printTrace(e);
                     }
                  }
               }
            }
         }

      }
      catch (Exception e)
      {
         // A failure of the search as a whole is reported with code -103, using the filter path in
         // the message, or a blank when there is no filter path.
         outStream.httpError(user, Misc.getMessage("SPError.txt", outStream.locale),
                             Message.format(Misc.getMessage("NotFound.txt", outStream.locale), 
		                   filterPath != null ? Output.htmlEncode(filterPath) : " ", outStream.getError(e)),
                             -103, null);
         if (debug) outStream.printTrace(e);
         if (!outStream.included)
         {
            outStream.writeln("</body></html>");
            outStream.close();
         }
         return;
      }

      // num counts every matched object that was not skipped as a sample, so duplicates dropped by the
      // progs check still count.
      if (num == 0)
      {
         // With no hits, type 2 gets the NoReport message and every other type gets NoneFound,
         // written as HTML or as an XML message.
         if (!xml)
         {
            if (type == 2)
            {
              outStream.writeln("<br />" + Misc.getMessage("NoReport.txt", outStream.locale)); 
            }
            else
            {
              outStream.writeln("<br />" + Misc.getMessage("NoneFound.txt", outStream.locale));
            }
         }
         else
         {
            if (type == 2)
            {
              outStream.xmlMessage(Misc.getMessage("NoReport.txt", outStream.locale));
            }
            else
            {
              outStream.xmlMessage(Misc.getMessage("NoneFound.txt", outStream.locale));
            }
         }
      }
      else
      {
         try
         {
            // The header array has the same layout as each leaf's colData: the tree title first,
            // then one label per requested column.
            String[] headers = new String[numberCols];
            headers[0] = treetitle;
           
            if (cols != null)
            {
               for (int i = 0; i < cols.size(); i++) 
               {
	                  if (((String)cols.get(i)).equalsIgnoreCase("description"))
	                  {
	                     headers[1+i] = Misc.getMessage("Description.txt", outStream.locale);
	                  }
                  else if (((String)cols.get(i)).equalsIgnoreCase("keywords"))
	                  {
	                     headers[1+i] = Misc.getMessage("Keywords.txt", outStream.locale);
	                  }
                  else if (((String)cols.get(i)).equalsIgnoreCase("createdate"))
	                  {
	                     headers[1+i] = Misc.getMessage("CreateDate.txt", outStream.locale);
	                  }
                  else if (((String)cols.get(i)).equalsIgnoreCase("moddate"))
	                  {
	                     headers[1+i] = Misc.getMessage("ModDate.txt", outStream.locale);
	                  }
               }
            }

            rootNode = new TreeTableNode(headers);

            TreeTableNode tnode = null;
	         TreeTableNode pnode = null;

            // The first pass links folders. A key with no sep is a repository and goes under the
            // root, and any other key goes under the node named by the text before its last sep.
            // Because the map is sorted, siblings are added in lowercase name order.
            Iterator it = nodes.keySet().iterator();
            while (it.hasNext())
            {
               String key = it.next().toString();
               tnode = (TreeTableNode)nodes.get(key);
               tnode.setExpanded(false);

               int tidx = key.lastIndexOf(sep);
               if (tidx < 0)
               {
                  rootNode.add(tnode);
               }
               else
               {
                  String parent = key.substring(0, tidx);
		                pnode = (TreeTableNode) nodes.get(parent);
		                pnode.add(tnode);
               } 
            } 
           
            // The second pass links leaves to the folders built above. Since it runs after all
            // folders are linked, a folder lists its subfolders before its programs.
            it = progs.keySet().iterator();
            while (it.hasNext())
            {
               String key = it.next().toString();
               tnode = (TreeTableNode)progs.get(key);

               int tidx = key.lastIndexOf(sep);
               if (tidx < 0)
               {
                  rootNode.add(tnode);
               }
               else
               {
                  String parent = key.substring(0, tidx);
		                pnode = (TreeTableNode) nodes.get(parent);
		                pnode.add(tnode);
               } 
            } 

            TreeTableNode topNode = rootNode;
            // The displayed tree is narrowed to fnode when the metaserver repository was seen or
            // when filtering found a matching node. fnode itself becomes the top only when
            // filtering and it has at most one sibling and depth at most 1. Otherwise fnode is
            // wrapped in a new node that carries the headers.
            if (meta || (filtering && fnode != null))
            {
               if (filtering && (fnode.getSiblingCount() <= 1 && fnode.getDepth() <= 1))
               {
                  topNode = fnode;
               }
               else
               {
                  topNode = new TreeTableNode(headers);
                  topNode.add(fnode);
               }
            }

/*
   Dump results...
*/

            if (xml)
	         {
               // lastlevel is the level of the previous node, and startlevel is the level of the
               // top node, so the closing tags balance the opening ones.
               int lastlevel = 0;
               int startlevel = -1;
               Enumeration en = topNode.preorderEnumeration();
               // Indentation is cut from a string of 100 spaces, which allows one space per tree
               // level up to that depth.
               char[] spaces = new char[100];
               Arrays.fill(spaces, ' ');
               String indent = new String(spaces);
	            while (en.hasMoreElements())
               {
                  tnode = (TreeTableNode)en.nextElement();
                  int level = tnode.getLevel();
                  if (startlevel < 0) startlevel = level; 

                  // When the level drops, one </folder> is written for each level left. Example:
                  // after a leaf at level 3, a folder at level 1 first closes levels 3 and 2.
                  for (int i = lastlevel; i > level; i--)
                  {
                     outStream.write(indent.substring(0, i-1));
                     outStream.writeln("</folder>");
                  } 
                  if (tnode.getURL() != null)
                  {
                     String pname = Output.htmlEncode(tnode.getText().trim());
                     outStream.write(indent.substring(0, level));
                     urlType = "_program=";
                     if (tnode.getNodeType().equals("report"))
                        urlType = "_report=";

                     // The path is recovered from the leaf link after _program= or _report=,
                     // URL-decoded and then HTML-encoded for the attribute.
                     int pidx = tnode.getURL().indexOf(urlType); 
                     String path = tnode.getURL().substring(pidx + urlType.length());
                     path = Output.htmlEncode(URLDecoder.decode(path, outStream.inputEncoding));
                     String leaf = "<stp name=\"" + pname + "\" path=\"" + path + "\" ";
                     String title = tnode.getTitle();
                     if (title != null && title.length() > 0)
                     {
	        		 leaf += " label=\"" + Output.htmlEncode(title) + "\" ";
                     }
                     List data = tnode.getColumns();
                     if (data != null && cols != null)
                     {
                        // Index 0 holds the name, so data index j holds the column cols.get(j-1).
                        for (int j = 1; j < data.size(); j++)
                        {
        	            leaf += cols.get(j-1) + "=\"" + Output.htmlEncode((String)data.get(j)) + "\" ";
                    	}
                     }
                     if (tnode.getNodeType().equals("report")) 
                        leaf += " type=\"report\"";
                    
                     leaf += " />";
                     outStream.writeln(leaf);
                     lastlevel = level;
                  }
                  else
                  {
                     outStream.write(indent.substring(0, level));
                     outStream.writeln("<folder name=\"" + Output.htmlEncode(tnode.getText()) + "\">");
                     lastlevel = level;
                  }
               } 
               // After the walk, the folders still open are closed down to the top node. Example:
               // root at 0, folder at 1 and leaf at 2 give two closing tags.
               for (int i = lastlevel; i > startlevel; i--)
               {
                  outStream.write(indent.substring(0, i-1));
                  outStream.writeln("</folder>");
               } 
            }
            else
            {
               // In HTML mode the tree is rendered by a tree table view whose action provider
               // sends tree commands back to this servlet as search,update.
               TreeTableView treetable = new TreeTableView();
               treetable.setTreeModel(topNode, headers);
               HttpActionProvider ap = new HttpActionProvider();
               ap.setLocale(outStream.locale);
               // The masked hash of the tree keys its "sp_searchTree" session entry. The same value
               // goes into _updatekey in the controller URL, and update() uses it to find this
               // tree again.
               updatekey = String.valueOf(treetable.hashCode() & 0xFFFFFFFFL);
               // _type carries the type of the last hit handled.
               ap.setControllerURL(outStream.getURI() + "?_action=search,update&_updatekey=" + updatekey + "&_type=" + atype);
               ap.setName("sp_actionProvider");
               // The provider is stored under one fixed session name, so each later search
               // replaces it for every stored tree, while each tree is stored under its own key.
               outStream.session.setAttribute("sp_actionProvider", ap);
               treetable.setActionProvider(ap);
               String divs = Misc.getInitParam(outStream.session, "SearchTreeDivs");
               // The SearchTreeDivs init parameter set to "true" switches to div rendering.
               // Otherwise the table is stretched to full width.
               if (divs != null && divs.equalsIgnoreCase("true"))
               {
                  treetable.getTreeView().setRenderUsingDivs(true);
               }
               else
               {
                  treetable.setWidthPercentage(100);
               }
               // A filtered tree at most one level deep is shown flat, with no lines and no folder
               // expand or collapse.
               if (filtering && topNode.getDepth() <= 1)
               {
                  treetable.setLinesVisible(false);
                  treetable.getTreeView().setFolderExpandCollapseEnabled(false);
               }
               else
               {
                  treetable.setLinesVisible(true);
               }
               treetable.setColumnsResizable(true);
               // Type 2 uses the report icon for leaves, and every other type uses the stored
               // process icon.
               if (type == 2)
               {
                  treetable.getTreeView().getImageMap().put("LEAF_ICON", "StoredProcessReport.gif");
               } 
               else
               {
                  treetable.getTreeView().getImageMap().put("LEAF_ICON", "StoredProcess.gif");
               } 
               outStream.session.setAttribute("sp_searchTree" + updatekey, treetable);

               // With bit 0x80000 set, every column header, including the tree title, gets a
               // renderer that wraps its label in a span with an empty title.
               if ((action & 0x80000L) != 0)
               {
                  for (int i = 0; i < numberCols; i++)
                  {
                     CellContentsSimpleTemplateRenderer ccr = new CellContentsSimpleTemplateRenderer();
                     ccr.setTemplate("<span title=\"\">" + headers[i] + "</span>");
                     TableCellRenderer tcr = new DefaultTableHeaderRenderer(ccr);
                     treetable.getColumnModel().getColumn(i).setHeaderRenderer(tcr);
                  }
               }

               // The AJAX controller URL is set only when the output carries one.
               if (outStream.ajaxurl != null)
                  treetable.setAJAXControllerURL(outStream.ajaxurl);
               treetable.setRequest(outStream.request);
               treetable.setResponse(outStream.response);
               treetable.write(outStream.outText);
               if (!outStream.included) outStream.writeln("</body></html>");
            }
         }
         catch (Exception e)
         {
            // A failure while building or writing the tree is reported with code -104.
            outStream.httpError(user, Misc.getMessage("SPError.txt", outStream.locale),
                             Message.format(Misc.getMessage("TreeError.txt", outStream.locale), outStream.getError(e)),
                             -104, null);
            if (debug) outStream.printTrace(e);
            if (!outStream.included)
            {
               if (!xml) outStream.writeln("</body></html>");
               outStream.close();
            }
            return;
         }
      }

      if (!xml) 
      {
         // The noscript note is added in HTML mode after both the tree and the no-results message.
         outStream.writeln("<noscript>" + Misc.getMessage("JavaScript.txt", outStream.locale) + "</noscript>");
         if (!outStream.included) outStream.writeln("</body></html>");
      }
      outStream.flush();
   }

   /**
    * Re-renders a search tree kept in the session after the action provider has run the command
    * named in the request. If the provider or the tree for the key is missing, nothing is written.
    * An error is reported on the page, which is then closed.
    */
   static void update(Output outStream, UserContextInterface user, String key, int type)
   {

      // Nothing is written unless find has already stored an action provider in this session.
      HttpActionProvider ap = (HttpActionProvider) outStream.session.getAttribute("sp_actionProvider");
      if (ap != null)
      {
         // The key must be the _updatekey value that find put into the controller URL.
         TreeTableView treetable = (TreeTableView) outStream.session.getAttribute("sp_searchTree" + key);
         if (treetable != null)
         {
            // The stored tree is bound to the current request and response before the command
            // runs.
            treetable.setRequest(outStream.request);
            treetable.setResponse(outStream.response);
            try
            {
               // Unlike find, the title ignores the TreeTitle init parameter and depends only on
               // type.
               String treetitle = Misc.getMessage("SPTitle.txt", outStream.locale);
               if (type == 2)
               {
                  treetitle = Misc.getMessage("ReportTitle.txt", outStream.locale);
               }

               outStream.setTextContent(null);
               if (!outStream.included) 
               {
                  outStream.writeln(outStream.docType + "\n<!-- Copyright(C) 2002-2012, Example Software Ltd., " +
                                    "Anytown, EX, Exampleland. All Rights Reserved -->\n");
               }
               // The html, head and body tags are written even when included, and only the doctype
               // depends on whether the page is standalone.
               outStream.writeln("<html><head><title>"+treetitle+"</title>");
               outStream.writeln(outStream.getStyle(user));
               outStream.enableRMB();
               Components.init(outStream.outText, outStream.request);
               outStream.setTimeout();
               outStream.writeln("</head><body>");
               // The command runs before the tree is written, so the page shows the tree as the
               // command left it.
               ap.executeCommand(outStream.request, outStream.response, outStream.outText);
               // The provider from the session is attached again before writing, so the tree uses
               // the current provider.
               treetable.setActionProvider(ap);
               treetable.write(outStream.outText);
               outStream.writeln("</body></html>");
            }
            catch (Exception e)
            {
               // A failure while running the command or writing the tree is reported with code
               // -104, and the page is closed unless it is included in another page.
               outStream.httpError(user, Misc.getMessage("SPError.txt", outStream.locale),
                                Message.format(Misc.getMessage("TreeError.txt", outStream.locale), outStream.getError(e)),
                                -104, null);
               if (!outStream.included)
               {
                  outStream.writeln("</body></html>");
                  outStream.close();
               }
            }
         }
      }
   }

}
