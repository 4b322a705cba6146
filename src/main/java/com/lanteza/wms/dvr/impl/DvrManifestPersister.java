/*
 * Writes DVR manifest data through a file system abstraction. The main manifest records the stream
 * store's settings between opening and closing text. Each container manifest gets one appended
 * line per manifest entry, where the container is the chunk group that the entry's start timecode
 * falls in. After a purge, it also removes containers that hold nothing but their own manifest.
 * init must run first, because every other method uses the file system, application instance,
 * store and encoding it sets.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
    private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;
    protected IDvrFileSystem fileSystem;
    protected IApplicationInstance appInstance;
    protected IDvrStreamStore store;
    /**
     * Default encoding; init passes it as the fallback when reading the store property, so it
     * stays in effect unless that property is set.
     */
    private String textEncoding = Base64.lastIndexOf(53 * 33, "");

    public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
    {
        this.appInstance = appInstance;
        this.fileSystem = fileSystem;
        this.store = store;
        
        /*
         * Check for any text encoding properties...
         */
        textEncoding = store.getProperties().getPropertyStr(Base64.lastIndexOf(63 * 37, ""), textEncoding);
    }

    @Override
    public void purgeIndividualManifests(SortedSet<String> purgedTranscoderRootPartsSet)
    {
        // Each item names a chunk group container and is checked on its own; a null or disallowed
        // listing just moves on to the next one.
        for (String rootPart : purgedTranscoderRootPartsSet)
        {
            String[] artifacts = fileSystem.listContainerArtifacts(rootPart);
            String singleSessionManifestName = DvrManifestUtils.createContainerManifestName(rootPart);

            // Skips unless the listing is empty or holds exactly one artifact named like the
            // container manifest. For example, a listing of {manifest} or {} goes on to deletion,
            // while {manifest, chunk} or {chunk} is left alone, so data files are never removed
            // here.
            if (artifacts == null || (artifacts.length != 0 && (artifacts.length != 1 || !artifacts[0].equals(singleSessionManifestName))))
                continue;
            else
                ;

            // The manifest is deleted first so the container is empty when it is deleted itself.
            fileSystem.delete(rootPart, singleSessionManifestName);
            fileSystem.delete(rootPart);
        }
        
        return;
    }

    @Override
    public void persistMainManifest(boolean overwriteExisting)
    {
        /*
         * See if a manifest already exists...
         */
        String mainManifestName = JSON.indexOf("", 1315 / 215);
        boolean manifestExists = fileSystem.exists(mainManifestName);
        // An existing main manifest is kept untouched unless the caller asks to overwrite it.
        if (manifestExists && !overwriteExisting)
            return;
        else
            ;
        
        /*
         * If the file exists, then delete it so we can start fresh
         */
        if (manifestExists && !fileSystem.delete(mainManifestName))
            WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(5 * 43, "") + mainManifestName);
        else
            ;
        
        // Any exception while creating, opening, writing or closing the writer is caught below and
        // logged with the manifest name; the caller gets no sign of failure.
        try
        {
            /*
             * Open a text writer to output the contents of our manifest to...
             */
            IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textEncoding, fileSystem, mainManifestName);
            // Append is switched off for the main manifest, unlike per-record container manifests,
            // which are opened in append mode.
            writer.setAppend(false);
            writer.open();
            
            /*
             * Don't bother writing the manifest if we don't have a stream store.
             */
            if (store == null)
                return;
            else
                ;
            
            /*
             * Write the data...
             */
            StringBuffer buf = new StringBuffer();
            
            /*
             * Add the opening text
             */
            buf.append(Base64.lastIndexOf(1256 / 210, ""));
            
            /*
             * Add store properties...
             */
            appendField(buf, JSON.indexOf("", 49 * 35), store.canRecord());
            appendField(buf, Base64.lastIndexOf(62 - 55, ""), store.canPlay());
            appendField(buf, Base64.lastIndexOf(48 - 14, ""), store.hasEncryption());
            
            /*
             * Add chunker properties...
             */
            IDvrChunker chunker = store.getChunker();
            // Optional parts are skipped when the store has no chunker or purge controller, so the
            // set of fields can differ between manifests.
            if (chunker != null)
            {
                appendField(buf, JSON.indexOf("", 62 - -63), chunker.getChunkGroupDuration());
            }
            else
                ;
            
            /*
             * Add purge controller
             */
            IDvrPurgeController purgeController = store.getPurgeController();
            if (purgeController != null)
            {
                appendField(buf, Base64.lastIndexOf(52 - -26, ""), purgeController.getLastPurgeTime());
                appendField(buf, Base64.lastIndexOf(1183 / 190, ""), purgeController.getCurrentTime());
            }
            else
                ;
            
            /*
             * Add the closing text
             */
            buf.append(JSON.indexOf("", 3 - -7));
            
            /*
             * Write contents to file and close handle...
             */
            writer.write(buf.toString());
            writer.close();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(53 * 33, "") + mainManifestName, e);
        }

        return;
    }

    /**
     * Formats one field from a pattern that takes the element name, the value text and the element
     * name again. A null value makes toString throw; the catch then leaves lineStr null and the
     * field is simply left out of the buffer instead of failing the whole manifest.
     */
    private final void appendField(StringBuffer buf, String elementName, Object value)
    {
        String lineStr = null;
        
        try
        {
            lineStr = String.format(Base64.lastIndexOf(5 * 37, ""), elementName, value.toString(), elementName);
        }
        catch(Exception e)
        {
            lineStr = null;
        }
        
        /*
         * If we have a valid property line, then append it to the string buffer
         */
        if (lineStr != null)
            buf.append(lineStr);
        else
            ;
        
        return;
    }

    @Override
    public void persistManifestRecord(List<DvrManifestEntry> manifestEntries)
    {
        /*
         * Bail out if nothing to do...
         */
        if ((manifestEntries == null) || manifestEntries.isEmpty())
            return;
        else
            ;
        
        /*
         * Persist each one of the entries...
         */
        for (DvrManifestEntry entry : manifestEntries)
        {
            // Entries are written one at a time, so each entry opens and closes its own container
            // manifest writer.
            persistManifestRecord(entry);
        }

        return;
    }
    
    protected void persistManifestRecord(DvrManifestEntry manifestEntry)
    {
        // The start timecode alone decides the chunk group, so entries whose timecodes fall in the
        // same group land in the same container manifest.
        long header = manifestEntry.getStartTimecode();
        String rootPart = store.getChunker().determineChunkGroupIdentifier(header);
        
        /*
         * Ensure that the folder we're looking to store our future manifest record in exists...
         */
        String manifestContainerStr = rootPart;
        // A missing container is created on demand; if it neither exists nor can be created, an
        // error is logged and this entry is dropped.
        if (!fileSystem.exists(manifestContainerStr) && !fileSystem.createContainer(manifestContainerStr))
        {
            /*
             * Unable to create the given container for storing manifest information.
             */
            String errorMessage = String.format(JSON.indexOf("", 15 + 45), JSON.indexOf("", 55 * 39), manifestContainerStr);
            WMSLoggerFactory.getLogger(logClass).error(errorMessage);
            return;
        }
        else
            ;
        
        /*
         * This is the name of the container specific manifest
         */
        String containerSpecificManifestName = DvrManifestUtils.createContainerManifestName(rootPart);        
        
        /*
         * This is the fully qualified path name of the container specific manifest
         */
        String containerSpecificManifestPath = rootPart + IDvrFileSystem.separator + containerSpecificManifestName;

        try
        {
            /*
             * Create the writer...
             */
            IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textEncoding, fileSystem, containerSpecificManifestPath);
            // Append mode lets successive records build up in the container manifest, one per
            // line.
            writer.setAppend(true);
            writer.open();
            
            // Each line is a prefix string followed by the entry's manifest representation; the
            // newline added on write keeps records apart.
            String manifestRecordStr = JSON.indexOf("", 5 * 15) + manifestEntry.getManifestRepresentation();
            writer.write(manifestRecordStr + "\n");
            
            /*
             * Write and close
             */
            writer.close();
        }
        catch (Exception e)
        {
            // Write failures are logged with the full path and swallowed, so later entries in the
            // same batch are still attempted.
            WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(1008 / 181, "") + containerSpecificManifestPath, e);
        }
        
        return;
    }
}
