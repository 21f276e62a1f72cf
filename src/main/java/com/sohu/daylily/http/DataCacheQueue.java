/*
 * Runs cache-first fetches on up to two background worker threads, and also offers a blocking
 * variant. enqueue wraps a request with its listener, parser and cache listener in a
 * QueuedRequest, offers it to a bounded queue and claims an idle slot through stateFlags, which
 * comes from BaseContextManager. Each worker polls the shared queue and checks cancellation. It
 * then tries its loadFromCache, falls back to network.fetch and parseData, saves through
 * saveToCache, and posts the outcome with notifySuccess or notifyFailure. activeRequests records
 * what each worker holds so isPending can also see work in flight.
 */
package com.sohu.daylily.http;

import android.content.Context;
import android.os.Build;

import com.sohu.daylily.http.error.ParseError;
import com.sohu.daylily.http.error.VolleyError;
import com.sohu.daylily.http.util.BoundedEvictingQueue;
import com.sohu.daylily.interfaces.IDataCacheListener;
import com.sohu.daylily.interfaces.IDataResponseListener;
import com.sohu.daylily.interfaces.IResultParserEx;
import com.sohu.http.center.CacheReturnData;
import com.sohu.http.center.ErrorType;
import com.sohu.http.center.tools.HttpLog;

import java.util.Queue;

public class DataCacheQueue extends BaseContextManager {
    /**
     * Sizes workers, activeRequests and the stateFlags checked in enqueue; the worker with index i
     * uses slot i of each.
     */
    protected static final int WORKER_COUNT = 2;
    /**
     * Passed to BoundedEvictingQueue in createQueue as its bound.
     */
    protected static final int QUEUE_CAPACITY = 20;

    private static final String CACHE_NAME = "data_cache";
    /**
     * Slot i holds the request worker i is handling, or null once its poll comes back empty;
     * isActive scans it.
     */
    private QueuedRequest[] activeRequests = new QueuedRequest[WORKER_COUNT];
    // The queue of request to service.
    protected Queue<QueuedRequest> requestQueue;
    // stateFlags[i] indicates state of workers[i]
    private CacheWorker[] workers = new CacheWorker[WORKER_COUNT];
    // Network Fetcher;
    protected Network network;

    /**
     * Create the request queue.
     */
    protected DataCacheQueue() {
        // Leaves network unassigned, so a subclass using this constructor sets it itself, as
        // VideoThumbnailQueue does.
        createQueue();
    }

    public DataCacheQueue(Context context) {
        super(context);
        HttpStack stack;
        // GINGERBREAD is API level 9, so from 9 on HurlStack is used; older devices get an
        // HttpClientStack over a client built from the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            stack = new HurlStack();
        } else {
            stack = new HttpClientStack(HttpClientFactory.createHttpClient(context));
        }
        this.network = new BasicNetwork(stack);
        createQueue();
    }

    /**
     * Called from both constructors; subclasses override it to build the queue with other
     * settings, such as an eviction listener.
     */
    protected void createQueue() {
        requestQueue = new BoundedEvictingQueue<QueuedRequest>(QUEUE_CAPACITY);
    }


    /**
     * enqueue a request and start an idle worker if there is one
     */
    void enqueue(DaylilyRequest request, IDataResponseListener listener, IResultParserEx resultParser, IDataCacheListener dataCacheListener) {
        QueuedRequest queuedRequest = new QueuedRequest(request, listener, resultParser,
                dataCacheListener);
        // A rejected offer drops the request without any listener callback.
        if (!requestQueue.offer(queuedRequest)) {
            return;
        }

        // The first slot whose flag flips from false to true gets a fresh thread, and at most one
        // thread is started per call. If both flags are already set nothing starts; a running
        // worker picks the request up on a later poll, or after clearing its flag and finding the
        // queue non-empty.
        for (int i = 0; i < WORKER_COUNT; i++) {
            if (stateFlags[i].compareAndSet(false, true)) {
                workers[i] = createWorker(i);
                // NORM_PRIORITY is 5, so workers run at priority 3.
                workers[i].setPriority(Thread.NORM_PRIORITY - 2);
                workers[i].start();
                break;
            }

        }

    }

    /**
     * Factory hook; the thread it returns decides how loadFromCache and saveToCache behave.
     */
    protected CacheWorker createWorker(int i) {
        return new DataCacheWorker(i);
    }

    /**
     * With no cache listener the worker skips both the cache read and the save.
     */
    void enqueue(DaylilyRequest request, IDataResponseListener listener, IResultParserEx resultParser) {
        enqueue(request, listener, resultParser, null);

    }

    /**
     * Fetch data synchronously from the internet, without a cache listener.
     *
     * @return String data, in UTF-8 format
     */
    String fetchSync(DaylilyRequest request) {
        return fetchSync(request, null);
    }

    /**
     * Runs on the caller's thread and returns the UTF-8 body, or null on cancellation or a network
     * error. The cache is used only when it holds an original NetworkResponseEx; a parsed cache
     * entry falls through to the network, since no parser runs on this path.
     */
    public String fetchSync(DaylilyRequest request, IDataCacheListener dataCacheListener) {
        try {
            HttpLog.debug(request, "startSyncRequest : ");
            String uriStr = request.getUrlWithQueryString();
            HttpLog.debug(request, "sync Request starts!!!--->" + uriStr);

            // Cancellation is checked here, again before and after the network call, and on
            // failure, so a cancelled request always yields null rather than data.
            if (rejectIfCanceled(request)) return null;

            HttpLog.debug("sync get from cache begin");
            if (dataCacheListener != null) {
                CacheReturnData rst = dataCacheListener.loadLocalDataAsync(request);
                if (rst != null && rst.isSuccess() && rst.getData() != null) {
                    if (rst.isOriginalData()) {
                        Object originalData = rst.getData();
                        if (originalData instanceof NetworkResponseEx) {
                            NetworkResponseEx networkData = (NetworkResponseEx) originalData;
                            String body = decodeBody(networkData);
                            HttpLog.debug("sync get from cache success");
                            return body;
                        }
                    }
                }
            }

            HttpLog.debug("sync get from cache fail");
            if (rejectIfCanceled(request)) return null;
            HttpLog.debug("sync get from net");
            NetworkResponseEx rst = network.fetch(request);
            if (rejectIfCanceled(request)) return null;
            HttpLog.debug("sync get from net success");
            // The body is decoded before the save, so a response that decodeBody rejects never
            // reaches saveDataAsync.
            String body = decodeBody(rst);
            if (dataCacheListener != null) {
                dataCacheListener.saveDataAsync(request, rst);
            }
            return body;

        } catch (VolleyError error) {
            // A cancelled request fails without logging; otherwise the error is logged and null is
            // returned below.
            if (rejectIfCanceled(request)) return null;
            HttpLog.debug("Request Failed!!!, could not open response entity!!!");
            HttpLog.error(error);
        }
        return null;
    }

    @Override
    protected String getTag() {
        return CACHE_NAME;
    }

    /**
     * The callback runs later inside the posted Runnable, so cancellation is read again there: a
     * request cancelled after its result was ready gets onCancelled instead of onSuccess. byCache
     * tells the listener whether the value came from a cache.
     */
    protected final void notifySuccess(final QueuedRequest queuedRequest, final Object value, final boolean byCache) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                DaylilyRequest request = queuedRequest.getRequest();
                IDataResponseListener listener = queuedRequest.getListener();
                if (null != listener) {
                    if (null != request && request.isCanceled()) {
                        listener.onCancelled();
                    } else {
                        listener.onSuccess(value, byCache);
                    }
                }
            }
        });
    }

    /**
     * Same delivery rule as notifySuccess: cancellation seen at run time turns the failure into
     * onCancelled.
     */
    protected void notifyFailure(final QueuedRequest queuedRequest, final ErrorType error) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                DaylilyRequest request = queuedRequest.getRequest();
                IDataResponseListener listener = queuedRequest.getListener();
                if (null != listener) {
                    if (null != request && request.isCanceled()) {
                        listener.onCancelled();
                    } else {
                        listener.onFailure(error);
                    }
                }
            }
        });
    }

    /**
     * Takes only the listener, so no cancellation state is rechecked when the Runnable runs.
     */
    protected void notifyCancelled(final IDataResponseListener listener) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onCancelled();
                }
            }
        });
    }

    /**
     * Any exception from decoding or from the parser is logged and turned into ParseError, so
     * callers handle one error type; DataCacheWorker.loadFromCache catches it and falls back to
     * the network.
     */
    protected Object parseData(DaylilyRequest request, IResultParserEx resultParser, NetworkResponseEx response)
            throws ParseError {
        try {
            return resultParser.parse(response, decodeResponse(request, response));
        } catch (Exception e) {
            HttpLog.debug(request, "exception occured when parsing data");
            HttpLog.error(e);
            throw new ParseError();
        }
    }

    /**
     * Null data gives an empty string, and a decoding exception is logged and also leaves the
     * empty string, so the parser always receives a non-null string.
     */
    protected String decodeResponse(DaylilyRequest request, NetworkResponseEx response) {

        String decodedString = "";
        try {
            if (response.data != null) {
                decodedString = new String(response.data, "UTF-8");
            }
        } catch (Exception e) {
            HttpLog.error(e);
        }
        HttpLog.debug(request, "net response string is : " + decodedString);
        return decodedString;


    }

    /**
     * Unlike decodeResponse, null data or a decoding failure throws ParseError rather than
     * yielding an empty string.
     */
    private String decodeBody(NetworkResponseEx response) throws ParseError {
        try {
            return new String(response.data, "UTF-8");
        } catch (Exception e) {
            throw new ParseError();
        }
    }


    /**
     * Check if the request is canceled; if so, notify the listener.
     *
     * @return true if canceled; false otherwise
     */
    private boolean cancelIfCanceled(DaylilyRequest request, IDataResponseListener listener) {
        // Posts onCancelled to the listener and returns, so the worker can move on to the next
        // request at once.
        if (request.isCanceled()) {
            HttpLog.debug(request, "request " + request + " canceled");
            notifyCancelled(listener);
            return true;
        }
        return false;
    }

    /**
     * Matches through QueuedRequest.equals, which compares URLs with query strings, so a probe
     * built without a listener still finds an entry made for the same URL.
     */
    protected boolean isActive(QueuedRequest request) {
        if (null == request) {
            return false;
        }
        for (int i = 0; i < activeRequests.length; i++) {
            QueuedRequest active = activeRequests[i];
            if (null != active && active.equals(request)) {
                return true;
            }
        }

        return false;
    }

    public boolean isPending(ImageRequest request) {
        // The probe carries only the request, since equality looks at the URL alone; it matches
        // entries still waiting in the queue and ones a worker currently holds.
        QueuedRequest queuedReq = new QueuedRequest(request, null, null, null);
        return requestQueue.contains(queuedReq) || isActive(queuedReq);
    }

    // --------------------------------------- inner class ----------------------------------------
    public abstract class CacheWorker extends Thread {
        /**
         * Selects this worker's slot in activeRequests and stateFlags.
         */
        protected int workerIndex = 0;

        public CacheWorker(int workerIndex) {
            this.workerIndex = workerIndex;
        }

        /**
         * The worker loops until poll returns null. It then clears its state flag so that enqueue
         * can start a new thread for this slot, unless a request came in meanwhile.
         */
        @Override
        public void run() {
            // Declared outside the loops so the catch blocks can report failure for the request
            // that threw.
            QueuedRequest queuedRequest = null;
            // A failed request does not stop the worker; it goes on with the rest of the queue.
            while (true) {
                try {
                    // Make an infinite loop over the queue.
                    while (true) {
                        // Take a request fom the queue.
                        queuedRequest = requestQueue.poll();
                        // Written before the null check, so an empty poll also clears this
                        // worker's slot.
                        activeRequests[workerIndex] = queuedRequest;
                        if (null == queuedRequest) {
                            break;
                        }
                        DaylilyRequest request = queuedRequest.getRequest();
                        // Entries with no request, listener or parser are dropped without any
                        // callback.
                        if (null == request) {
                            continue;
                        }
                        HttpLog.debug(request, "async Request starts!!!--->" + request.getUrlWithQueryString());

                        IDataResponseListener listener = queuedRequest.getListener();
                        if (null == listener) {
                            continue;
                        }
                        IResultParserEx resultParser = queuedRequest.getParser();
                        if (null == resultParser) {
                            continue;
                        }

                        if (cancelIfCanceled(request, listener)) {
                            continue;
                        }
                        HttpLog.debug(request, "get data from cache");

                        IDataCacheListener cacheListener = queuedRequest.getCacheListener();
                        // first ,try to load data by local cache!
                        if (null != cacheListener && loadFromCache(queuedRequest)) {
                            //had got response from cache, return right now
                            continue;
                        }
                        // Checked again because the cache lookup takes time and the request may
                        // have been cancelled meanwhile.
                        if (cancelIfCanceled(request, listener)) {
                            continue;
                        }
                        HttpLog.debug(request, "cache did not hit, get data from net");
                        //if try cache failed, then got data from the internet
                        NetworkResponseEx netResponse = network.fetch(request);

                        HttpLog.debug(request, "get " + netResponse + "from net , begin to parse it");

                        Object parsedData = parseData(request, resultParser, netResponse);

                        // A null parse result is reported as a network failure, and nothing is
                        // cached.
                        if (null == parsedData) {
                            HttpLog.debug("parsed Data is null");
                            notifyFailure(queuedRequest, ErrorType.ERROR_DEFAULT_NET_FAILED);
                            continue;
                        }
                        HttpLog.debug(request, "get " + parsedData + " after parse, save to cache");

                        // Stored on the response so saveToCache can reach the parsed form;
                        // ImageCacheWorker reads it back as a Bitmap.
                        netResponse.setParsedData(parsedData);

                        if (cacheListener != null) {
                            saveToCache(queuedRequest, netResponse);
                        }
                        HttpLog.debug(request, "refresh ui success");

                        notifySuccess(queuedRequest, parsedData, false);

                    }
                } catch (VolleyError e) {
                    HttpLog.error(e);
                    // Reports failure for the request held when the exception was thrown;
                    // notifyFailure still turns it into onCancelled if that request was cancelled.
                    notifyFailure(queuedRequest, ErrorType.ERROR_DEFAULT_NET_FAILED);
                    continue;
                } catch (Exception e) {
                    HttpLog.error(e);
                    notifyFailure(queuedRequest, ErrorType.ERROR_DEFAULT_NET_FAILED);
                    continue;
                }
                resetStateFlag(workerIndex);
                // A request enqueued while this worker still held its slot started no worker, so
                // take the slot back and serve it.
                if (requestQueue.isEmpty() || !stateFlags[workerIndex].compareAndSet(false, true)) {
                    return;
                }
            }
        }


        /**
         * Called only when the entry has a cache listener; returning true means a success has
         * already been posted, so the network step is skipped.
         */
        protected abstract boolean loadFromCache(QueuedRequest queuedRequest);

        /**
         * Called only when the entry has a cache listener, after the parsed data has been set on
         * the response.
         */
        protected abstract void saveToCache(QueuedRequest queuedRequest, NetworkResponseEx netResponse);
    }


    /**
     * The cache listener may return either a value that is already parsed or a stored
     * NetworkResponseEx that still needs parsing.
     */
    public class DataCacheWorker extends CacheWorker {
        public DataCacheWorker(int i) {
            super(i);
        }

        @Override
        protected boolean loadFromCache(QueuedRequest queuedRequest) {
            DaylilyRequest request = queuedRequest.getRequest();
            IDataCacheListener cacheListener = queuedRequest.getCacheListener();
            CacheReturnData rst = cacheListener.loadLocalDataAsync(request);
            IResultParserEx resultParser = queuedRequest.getParser();
            if (rst != null && rst.isSuccess() && rst.getData() != null) {
                // A parsed entry goes to the listener as is; an original entry is parsed again
                // with this request's parser.
                if (!rst.isOriginalData()) {
                    HttpLog.debug(request, "parsed data, invoke onRecvSuccess");
                    notifySuccess(queuedRequest, rst.getData(), true);
                    return true;
                } else {
                    HttpLog.debug(request, "original data");
                    Object originalData = rst.getData();
                    if (originalData instanceof NetworkResponseEx) {
                        final NetworkResponseEx networkData = (NetworkResponseEx) originalData;
                        Object data = null;
                        try {
                            data = parseData(request, resultParser, networkData);
                        } catch (ParseError e) {

                            // A cached response that cannot be parsed makes the worker fetch from
                            // the network instead.
                            return false;
                        }
                        if (data != null) {
                            notifySuccess(queuedRequest, data, true);
                            return true;
                        } else {
                            HttpLog.debug(request, " data from cache parse error, getting from net");
                        }
                    }
                }
            }
            // Also reached for a failed or empty load, or for original data that is not a
            // NetworkResponseEx.
            return false;
        }

        @Override
        protected void saveToCache(QueuedRequest queuedRequest, NetworkResponseEx netResponse) {
            DaylilyRequest request = queuedRequest.getRequest();
            IDataCacheListener cacheListener = queuedRequest.getCacheListener();
            cacheListener.saveDataAsync(request, netResponse);
        }
    }


}
