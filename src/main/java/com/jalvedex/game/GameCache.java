/*
 * A file cache for game resources that looks up a key first in a private directory, stored under
 * the key's md5, and then among the bundled assets listed in game-resources.lst. requestData reads
 * local files into _data and asks the server, with command 76, for the ones it lacks. The server
 * answers with command 23, which handleServerResponse stores in _data and saves to disk. data
 * hands each ready file out once and removes it. The cache also keeps game scripts by game id and
 * holds the GameVersion.
 */
package com.jalvedex.game;

import android.content.Context;

import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaStorageCache;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PPYFileDescriptor;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class GameCache extends PapayaStorageCache implements PapayaThread.CmdHandler
{	
	/**
	 * Filled once, in prepareCacheDir.
	 */
	private HashSet<String> _assets=new HashSet<String>(1000); // entries of game-resources.lst
	private HashSet<String> _requested=new HashSet<String>(1000);
	/**
	 * Key to file bytes; a null value marks a file asked of the server that has not arrived yet.
	 */
	private HashMap<String,byte[]> _data=new HashMap<String, byte[]>();
    private long _lastTraceTime=0;

    private GameVersion _version = new GameVersion();

    public GameCache(String cacheDirName, Context context)
    {
        super(cacheDirName, context);
        // The app (EntryActivity) or the SDK (CacheManager) makes the cache; it takes command 23
        // from the connection of its maker.
        if (EntryActivity.papaya != null)
            EntryActivity.papaya.registerCmds(this, 23);
        else
            Papaya.papaya.registerCmds(this, 23);
    }

    @Override
    protected void prepareCacheDir()
    {
        _cacheDir = _context.getDir(_cacheDirName, Context.MODE_PRIVATE);
        // collect list of game-resources.lst
        LogUtils.d("collect...");
        collectAssets();
        LogUtils.d("collect assets %d", _assets.size());
    }

    @Override
    protected boolean doInitCache()
    {
        // clear request list
        _requested.clear();

        return true;
    }

    @Override
    protected String keyToStoreName(String key)
    {
        // md5 gives fixed-length file names that cannot contain slashes.
        return IOUtils.md5(key);
    }

    /**
     * Prefixes game-resources/ and drops "." and ".." parts: "img/../a.png" splits into img, ..,
     * a.png and becomes "game-resources/img/a.png", and "a.png" becomes "game-resources/a.png". A
     * leading slash leaves an empty first part, so "/a" becomes "game-resources//a".
     */
    public static String normalizeAssetName(String key)
    {
        String nkey = key;
        if(key.contains("/")) {
            String[] parts = key.split("/");

            StringBuilder builder = new StringBuilder(key.length());
            builder.append("game-resources").append('/');

            int length = parts.length;
            for(int i = 0; i < length; i++) {
                String part = parts[i];
                if(part.equals("..") || part.equals(".")) {
                    // skip relative path parts
                } else {
                    builder.append(part);
                    if(i < length - 1) builder.append('/');
                }
            }
            nkey = builder.toString();
        } else {
            nkey = "game-resources/" + key;
        }
        return nkey;
    }

    public PPYFileDescriptor cacheFD(String key)
    {
        String name = keyToStoreName(key);
        File cacheFile = new File(_cacheDir, name);
        return cacheFile.exists() ? new PPYFileDescriptor(cacheFile) : null;
    }

    public PPYFileDescriptor bundleFD(String key)
    {
        String nkey = normalizeAssetName(key);
        // Only names from the asset list are found.
        return _assets.contains(nkey) ? new PPYFileDescriptor(nkey) : null;
    }

    public synchronized PPYFileDescriptor cacheOrBundleFD(String key)
    {
        PPYFileDescriptor fd = cacheFD(key);
        // The cache directory wins, so a copy saved from the server takes the place of the bundled
        // one.
        if (fd==null) fd = bundleFD(key);
        return fd;
    }

    public synchronized String getFullPath(String key)
    {
        String name = keyToStoreName(key);
        File cacheFile = new File(_cacheDir, name);
        // Looks only in the cache directory, never in the assets.
        return cacheFile.exists() ? cacheFile.getAbsolutePath() : null;
    }

    public synchronized void requestData(String... keys)
    {
        if (keys.length==0)
            return;
        Vector<Object> send=new Vector<Object>();
        // Command 76 first, then a name and size pair for each file wanted.
        send.add(76);
        for (int i=0;i<keys.length;i++)
        {
            String key= keys[i];
            // check for existence
            PPYFileDescriptor fd = cacheOrBundleFD(key);
            int size = fd == null ? -1 : fd.length(_context.getAssets());
            // Files with content are read now, except keys containing "face", which are always
            // asked of the server with their local size; empty and missing files are asked too,
            // with size 0 or -1.
            if (size>0 && !key.contains("face"))
            {
                byte[] bytes = IOUtils.dataFromStream(fd.openInput(_context.getAssets()));
                // When the read gives null, nothing is stored and nothing is asked.
                if (bytes!=null) _data.put(key,bytes);
            }
            else
            {
                send.add(key); // filename
                send.add(size); // local file size, -1 if missing
                // The placeholder makes data return null until command 23 fills it.
                _data.put(key, null);
            }
        }
        if (send.size()>1)
        {
            try
            {
                LogUtils.d("send %s",send);
                // With no app connection the SDK sends it; a failed app send is only logged, and
                // the placeholders stay.
                if (EntryActivity.papaya == null)
                    Papaya.send(send);
                else if (!EntryActivity.papaya.con.send(send)){
                    LogUtils.w("failed to send %s",send);
                }
            }
            catch (Exception e)
            {
                LogUtils.e(e,"in requestData");
            }
        }
    }

    /**
     * Reads the file straight from the cache or bundle and leaves _data untouched; an empty or
     * unknown key gives null.
     */
    public synchronized byte[] newFileData(String key)
    {
        byte[] bytes=null;
        if (key.length()==0) return null;
        PPYFileDescriptor fd=cacheOrBundleFD(key);
        if (fd==null) return null;
        bytes=IOUtils.dataFromStream(fd.openInput(_context.getAssets()));
        return bytes;
    }

    /**
     * One-time handoff: ready bytes are returned and removed, while a pending or unknown key gives
     * null and leaves the entry.
     */
    public synchronized byte[] data(String key)
    {
        if (key==null) return null;
        if (_data.get(key)!=null)
        {
            byte[] bytes=_data.remove(key);
            return bytes;
        }
        return null;
    }

    private void collectAssets()
    {
        try
        {
            // Each line of the list becomes one entry; if the list cannot be read, the set stays
            // empty and bundleFD finds nothing.
            IOUtils.linesFromStream(_context.getAssets().open("game-resources.lst"), _assets);
        }
        catch (Exception e)
        {
            LogUtils.w(e,"collectAssets");
        }
    }

	/**
	 * A reply of [23, key] means the file is available locally: it is loaded into _data, or, when
	 * no copy is found, asked of the server with size -1. A longer reply carries the bytes at
	 * index 2. The lock is the one requestData takes, so calling it from here works.
	 */
	public synchronized void handleServerResponse(Vector<Object> data)
	{
		int cmd=LangUtils.intValue(data.get(0));
		if (cmd==23)
		{
			String key=(String)data.get(1);
			String filename=key;
			if (data.size()==2)
			{
				PPYFileDescriptor fd=cacheOrBundleFD(key);
				if (fd!=null)
				{
                    byte[] imgData = IOUtils.dataFromStream(fd.openInput(_context.getAssets()));
                    if (imgData!=null)
                    {
                        _data.put(key,imgData);
                    } else
                    {
                        LogUtils.w("null bytes from local game cache");
                    }
				}
				else
				{
                    LogUtils.d("nil fd %s", filename);
					requestData(key);
				}
			}
			else
			{
                LogUtils.d("data from server %s", filename);
                byte[] imgData = (byte[])data.get(2);
                _data.put(key,imgData);
                // Saved so that later lookups find it in the cache directory.
                saveBytesWithKey(key,imgData);
			}
		}
        else
        {
            LogUtils.w("unhandled cmd %d",cmd);
        }
    }

    protected void doClose()
    {
        if (_version.getDownloadView()!=null)
            _version.getDownloadView().setClose(true);
    }

    /**
     * The script of game gameid as last saved, or null; the server skips sending a script whose
     * md5 matches it.
     */
    public byte[] getScript(int gameid)
    {
        // Game 12, for example, is stored under the key "script_12".
        return loadBytesWithKey("script_" + gameid);
    }

    public void saveScript(int gameid, byte[] script)
    {
        saveBytesWithKey("script_" + gameid, script);
    }

    public GameVersion getVersion()
    {
        return _version;
    }

    @Override
    public boolean clearCache()
    {
        // The version data is cleared along with the cached files.
        _version.clear();
        return super.clearCache();
    }
}
