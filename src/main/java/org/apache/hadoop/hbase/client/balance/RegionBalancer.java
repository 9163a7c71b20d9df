package org.apache.hadoop.hbase.client.balance;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.ClusterStatus;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HServerInfo;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.ipc.HMasterInterface;
import org.apache.hadoop.hbase.ipc.HRegionInterface;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.protocol.AlreadyBeingCreatedException;
import org.apache.hadoop.hdfs.protocol.Block;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.DataTransferProtocol;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.FSConstants;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.security.token.block.BlockTokenIdentifier;
import org.apache.hadoop.hdfs.security.token.block.BlockTokenSecretManager;
import org.apache.hadoop.hdfs.security.token.block.ExportedBlockKeys;
import org.apache.hadoop.hdfs.server.common.Util;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.hdfs.server.protocol.NamenodeProtocol;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.retry.RetryPolicies;
import org.apache.hadoop.io.retry.RetryPolicy;
import org.apache.hadoop.io.retry.RetryProxy;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.ipc.RemoteException;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Daemon;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Balances the HDFS blocks of HBase region files. For every region server
 * the blocks of its online regions are matched against the datanode
 * running on the same host, and block moves towards that datanode are
 * dispatched.
 * 
 * Each datanode has at most MAX_NUM_CONCURRENT_MOVES pending block moves
 * at a time.
 */

public class RegionBalancer extends HBaseAdmin implements Tool{
    /**
     * One minute in milliseconds: 60 * 1000 = 60000.
     */
    public static final long DEFAULT_TIME_LAG = 60*1000L;
    
    private static final Log LOG = LogFactory.getLog(RegionBalancer.class.getName());
    
    /**
     * HBase root directory taken from hbase.rootdir; calcRSClaim resolves every region directory
     * under it.
     */
    private Path rootDir;
    /**
     * Cluster snapshot fetched once in the constructor; calcRSClaim walks its server list, so
     * region servers that come up later are not seen in this run.
     */
    private ClusterStatus status;
    private HMasterInterface master;
    private HConnection connection;
    
    
    /**
     * Maps each block found under a region to a two-slot array: slot 0 is the region server's
     * local datanode, slot 1 is the replica holder chosen to copy from, and slot 1 stays null when
     * the block is already local.
     */
    private Map<Block, DatanodeInfo[]> preservedBlocks = new HashMap<Block,DatanodeInfo[]>();
    
    
    /**
     * When true, calcRSClaim logs region servers whose region information could not be fetched;
     * otherwise such failures pass without a log line.
     */
    private boolean details = false;

    /**
     * Capacity of each BalancerDatanode's pendingBlocks queue. A move takes one slot on its target
     * and one on its proxy source, so a node takes part in at most five moves at once.
     */
    public static final int MAX_NUM_CONCURRENT_MOVES = 5;

    /**
     * Set by the constructor and again by setConf; init and run read the namenode address and the
     * heartbeat interval from it.
     */
    private Configuration conf;
    
    /**
     * Resolves the file system of the HBase root directory and fetches the master proxy, cluster
     * status and connection, so it fails right away when the master cannot be reached.
     */
    public RegionBalancer(Configuration conf) throws MasterNotRunningException, IOException {
        super(conf);
        this.conf = conf; 
        // hbase.rootdir must be set; the Path constructor rejects a null string.
        rootDir = new Path(conf.get("hbase.rootdir"));
        // The fs field has no initializer, so this assignment is kept; init later replaces it with
        // the default file system from the configuration.
        fs = rootDir.getFileSystem(conf);
        
        master = this.getMaster();
        status = master.getClusterStatus();
        connection = this.getConnection();
    }

    /*
     * The following are policy parameters that can be specified by users.
     */

    // balanced means [avg_utilization-threshold, avg_utilization+threshold]
    private double threshold = 10D;

    /*
     * Private variables for internal control, state, or bookkeeping.
     */
    
    private NamenodeProtocol namenode;
    /**
     * Client-side namenode proxy used for the live datanode report and for block locations of
     * region files.
     */
    private ClientProtocol client;
    private FileSystem fs;
    /**
     * Copied from the namenode's exported keys in init; sendRequest generates a real token only
     * when this is true.
     */
    private boolean isBlockTokenEnabled;
    /**
     * Loop flag of BlockKeyUpdater; init sets it before starting the thread and run's finally
     * clears it.
     */
    private boolean shouldRun;
    /**
     * A quarter of the namenode's key update interval, so local keys are refreshed several times
     * per namenode key roll.
     */
    private long keyUpdaterInterval;
    /**
     * Holds the namenode's block keys; sendRequest signs a REPLACE/COPY token for each moved block
     * with it.
     */
    private BlockTokenSecretManager blockTokenSecretManager;
    /**
     * Stays null when block tokens are disabled, which is why run's finally checks it before
     * interrupting.
     */
    private Daemon keyupdaterthread = null;        // AccessKeyUpdater thread

    /**
     * Live datanode report, including decommissioning nodes; initBaseDatanodeInfo filters them
     * while computing the average and building datanodes.
     */
    private DatanodeInfo[] datanodeInfoArray;

    /**
     * Holds NUM_WINS maps of block to BalancerBlock, created empty in the MovedBlocks constructor.
     */
    private MovedBlocks movedBlocks = new MovedBlocks();

    /* Map (storageID,datanode) to a balancer datanode instance,
     * one for every live datanode that is not decommissioned
     */
    private Map<String, Source> datanodes = new HashMap<String, Source>();

    /**
     * Topology of the kept datanodes, filled in initBaseDatanodeInfo; findBestDatanode asks it
     * whether a replica holder shares a rack with the home node.
     */
    private NetworkTopology cluster = new NetworkTopology();

    /**
     * Percentage of DFS capacity used across kept datanodes; each Source copies it at
     * construction, so it is computed before any Source is built.
     */
    private double avgUtilization = 0.0D;

    /**
     * Each dispatched move occupies one mover thread for its blocking socket exchange until the
     * target datanode replies.
     */
    private static final int MOVER_THREAD_POOL_SIZE = 1000;
    private final ExecutorService moverExecutor = Executors
            .newFixedThreadPool(MOVER_THREAD_POOL_SIZE);

    /**
     * dispatchPreservedBlockMoves submits one dispatcher per datanode; with more than 200
     * datanodes the rest wait in the pool queue until earlier dispatchers return.
     */
    private static final int DISPATCHER_THREAD_POOL_SIZE = 200;
    private final ExecutorService dispatcherExecutor = Executors
            .newFixedThreadPool(DISPATCHER_THREAD_POOL_SIZE);

    /**
     * One block move: target is the home node that receives the block, source and proxySource are
     * the replica holder it copies from. It is built in chooseNextPreservedBlockToMove and holds a
     * queue slot on target and proxy until dispatch's finally releases them.
     */
    private class PendingBlockMove {
        private BalancerBlock block;
        private Source source;
        private BalancerDatanode proxySource;
        private BalancerDatanode target;

        /* choose a proxy from source datanodes and a block to move
         */
        private boolean choosePreservedBlockAndProxy(BalancerBlock b,
                Source source) {
            // The block is set before the reservation is tried; when the holder's queue is full
            // the caller discards this object.
            block = b;
            // Reserves a slot in the holder's queue; false when the holder already has
            // MAX_NUM_CONCURRENT_MOVES pending moves.
            if (((BalancerDatanode) source).addPendingBlock(this)) {
                proxySource = source;
                return true;
            }
            return false;
        }
        
        /* Send the block replace request to the target, which copies the
         * block from the proxy source. When the move has finished
         * (successfully or not), the move is removed from the pending
         * queues of the proxy source and the target, and threads waiting
         * on the balancer are notified.
         */
        @SuppressWarnings("resource")
        private void dispatch() {
            // The socket goes to the target datanode, which then pulls the block from the proxy
            // source itself.
            Socket sock = new Socket();
            DataOutputStream out = null;
            DataInputStream in = null;
            try {
                // Connect timeout of 60000 ms; a timeout or refusal surfaces as IOException and is
                // logged in the catch below.
                sock.connect(
                        NetUtils.createSocketAddr(target.datanode.getName()),
                        60000);
                // Keep-alive keeps the connection open while the datanode copies the block, which
                // can take a long time for large blocks.
                sock.setKeepAlive(true);
                out = new DataOutputStream(new BufferedOutputStream(
                        sock.getOutputStream(), FSConstants.BUFFER_SIZE));
                // The request is written and flushed before the input stream is opened;
                // receiveResponse then blocks until the target reports the outcome of the copy.
                sendRequest(out);
                in = new DataInputStream(new BufferedInputStream(
                        sock.getInputStream(), FSConstants.BUFFER_SIZE));
                receiveResponse(in);

                /* count the moved bytes when succeeded.
                 */
                bytesMoved.inc(block.getNumBytes());
                
                // Reached only when receiveResponse returned, that is when the datanode reported
                // success.
                LOG.info("Moving block " + block.getBlock().getBlockId()
                        + " from " + source.getName() + " to "
                        + target.getName() + " through "
                        + proxySource.getName() + " is succeeded.");
            } catch (IOException e) {
                // The failure is only logged; the block is not queued again because
                // chooseNextPreservedBlockToMove already took it out of pendingAddBlocks.
                LOG.warn("Error moving block " + block.getBlockId() + " from "
                        + source.getName() + " to " + target.getName()
                        + " through " + proxySource.getName() + ": "
                        + e.getMessage());
            } finally {
                // Streams and socket are closed on every path, including a failed connect where
                // out and in are still null.
                IOUtils.closeStream(out);
                IOUtils.closeStream(in);
                IOUtils.closeSocket(sock);
                // Frees the holder's slot so its dispatcher can reserve again.
                proxySource.removePendingBlock(this);
                // removePendingBlock is itself synchronized on the node, so this block takes the
                // same monitor again and only orders the removal with other locked code on the
                // target.
                synchronized (target) {
                    target.removePendingBlock(this);
                }

                // Clears the fields only after every log line of this method has read them.
                synchronized (this) {
                    reset();
                }
                // Wakes dispatchers that wait up to 1000 ms in dispatchPreservedBlocks for a free
                // slot, so they retry as soon as any move ends.
                synchronized (RegionBalancer.this) {
                    RegionBalancer.this.notifyAll();
                }
            }
        }

        /* Send a block replace request to the output stream
         */
        private void sendRequest(DataOutputStream out) throws IOException {
            // Field order must match what the datanode reads for a replace request: version,
            // opcode, block id, generation stamp, source storage ID, proxy node, token.
            out.writeShort(DataTransferProtocol.DATA_TRANSFER_VERSION);
            out.writeByte(DataTransferProtocol.OP_REPLACE_BLOCK);
            out.writeLong(block.getBlock().getBlockId());
            out.writeLong(block.getBlock().getGenerationStamp());
            // Storage ID of the node that currently holds the replica being replaced.
            Text.writeString(out, source.getStorageID());
            // Serializes the proxy's DatanodeInfo through its Writable write method.
            proxySource.write(out);
            // DUMMY_TOKEN is sent when block tokens are disabled.
            Token<BlockTokenIdentifier> accessToken = BlockTokenSecretManager.DUMMY_TOKEN;
            if (isBlockTokenEnabled) {
                // Token for this block only, allowing REPLACE and COPY, so the target may both
                // accept the block and read it from the proxy.
                accessToken = blockTokenSecretManager.generateToken(null,
                        block.getBlock(), EnumSet
                                .of(BlockTokenSecretManager.AccessMode.REPLACE,
                                        BlockTokenSecretManager.AccessMode.COPY));
            }
            accessToken.write(out);
            // The stream is buffered; without the flush the request could stay local and
            // receiveResponse would wait for a reply that never comes.
            out.flush();
        }

        /* Receive a block copy response from the input stream
         */
        private void receiveResponse(DataInputStream in) throws IOException {
            // Any status other than OP_STATUS_SUCCESS becomes an IOException; the access-token
            // error gets its own message so key problems can be told apart in logs.
            short status = in.readShort();
            if (status != DataTransferProtocol.OP_STATUS_SUCCESS) {
                if (status == DataTransferProtocol.OP_STATUS_ERROR_ACCESS_TOKEN)
                    throw new IOException(
                            "block move failed due to access token error");
                throw new IOException("block move is failed");
            }
        }

        /* reset the object
         */
        private void reset() {
            // Drops references so a finished move no longer points at its block or nodes.
            block = null;
            source = null;
            proxySource = null;
            target = null;
        }

        /* hand the block move over to the mover thread pool
         */
        private void scheduleBlockMove() {
            // execute returns at once, letting the dispatcher go on to the next block; the
            // Runnable reads block, proxySource and target of this move when it starts.
            moverExecutor.execute(new Runnable() {
                public void run() {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Starting moving "
                                + block.getBlockId()
                                + " from "
                                + proxySource.getName()
                                + " to "
                                + target.getName());
                    }
                    dispatch();
                }
            });
        }

    }

    /* A class for keeping track of a block in the balancer
     */
    private static class BalancerBlock {
        /**
         * The Block as returned by the namenode's block locations, so getNumBytes reports the
         * length recorded there.
         */
        private Block block; // the block


        /* constructor
         */
        private BalancerBlock(Block block) {
            this.block = block;
        }


        /* Return the block
         */
        private Block getBlock() {
            return block;
        }

        /* Return the block id
         */
        private long getBlockId() {
            return block.getBlockId();
        }

        /* Return the length of the block
         */
        private long getNumBytes() {
            return block.getNumBytes();
        }

    }

    /* The helper class defines a wrapper class around a datanode.
     */
    private static class BalancerDatanode implements Writable {

        /* The maximum data that can be moved by a datanode
         * in one iteration to correct the skew
         *   default=10G  the maximum amount of data that could move into the node during a balancing
         */
        private static final long MAX_SIZE_TO_MOVE = 10 * 1024 * 1024 * 1024L;
        /**
         * Report snapshot from initBaseDatanodeInfo; getUtilization reads its used and capacity
         * figures, which are not refreshed during the run.
         */
        protected DatanodeInfo datanode;

        /* Maximum of bytes that this datanode is allowed to receive or send
         * in one iteration.
         */
        protected long maxSizeToMove;

        /* A queue of blocks of this node which are chosen to move
         * to its proxy sources.
         */
        private List<PendingBlockMove> pendingBlocks = new ArrayList<PendingBlockMove>(
                MAX_NUM_CONCURRENT_MOVES);

        /* the blocks scheduled to be added to / deleted from this node,
         * grouped by the other node of the move
         */
        Map<Source, ArrayList<Block>> pendingAddBlocks = new HashMap<Source, ArrayList<Block>>();
        /**
         * Blocks this node will give up, keyed by the node that receives them; like
         * pendingAddBlocks, each list is kept sorted by Block ordering so binarySearch finds
         * duplicates and insertion points.
         */
        Map<Source, ArrayList<Block>> pendingDelBlocks = new HashMap<Source, ArrayList<Block>>();
        
        /**
         * Bytes scheduled to arrive; getUtilization counts them as if already stored.
         */
        long pendingAddSize;
        /**
         * Bytes scheduled to leave; getUtilization subtracts them.
         */
        long pendingDelSize;

        // the avg utilization of the cluster
        private double avgUtil;

        // the threshold of the rebalance
        private double threshold;

        /* Constructor
         */
        private BalancerDatanode(DatanodeInfo node, Map<Block, DatanodeInfo[]> preservedBlocks,double avgUtil, double threshold) {
            // preservedBlocks is accepted but not stored; only the node, the cluster average and
            // the threshold are kept.
            this.datanode = node;
            this.avgUtil = avgUtil;
            this.threshold = threshold;
            
        }

        /* Get the datanode's utilization after it has added its new scheduled add&del size
         */
        final double getUtilization() {

            // Projected percentage after scheduled moves. Example: 40 GB used plus 10 GB pending
            // add minus 0 pending delete over 100 GB capacity gives 50.0. A zero capacity gives
            // Infinity or NaN through double division instead of an exception.
            return (datanode.getDfsUsed() * 1.0 + pendingAddSize
                    - pendingDelSize) / datanode.getCapacity() * 100.0;
        }



        /* depending on the current utilization of the node and the avg utilization, 
         * it calculates the maximum bytes that the node can add
         */
        public void beforeMove() {
            // Example with avgUtil 50 and threshold 10 on a 100 GB node: at 65 the skew is outside
            // the band and the cap is 10% of capacity, 10 GB; at 45 it is inside and the cap is
            // |50 - 45| of capacity, 5 GB, then limited by remaining space because 45 is below
            // average.
            double utilization = getUtilization();
            // Both band edges count as outside, so exactly avgUtil plus or minus threshold takes
            // the threshold-sized cap.
            if (utilization >= avgUtil + threshold
                    || utilization <= avgUtil - threshold) {

                // Skew is above threshold, set the maxSizeToMove to the maximum size of a region balance
                maxSizeToMove = (long) (threshold * datanode.getCapacity() / 100.0);
            } else {
                // Otherwise set the maxSizeToMove to the size to drive the skew to 0
                maxSizeToMove = (long) (Math.abs(avgUtil
                        - utilization)
                        * datanode.getCapacity() / 100.0);
            }

            // if the skew is > 0, we can pull more data in to the system
            if (utilization < avgUtil) {
                // A node below average can receive no more than its remaining free space.
                maxSizeToMove = Math.min(datanode.getRemaining(),
                        maxSizeToMove);
            }
            
            // Final cap of 10 * 1024 * 1024 * 1024 bytes (10 GiB); the last factor is long, and
            // the int product before it, 10485760, fits in an int.
            maxSizeToMove = Math.min(MAX_SIZE_TO_MOVE,maxSizeToMove);
        }

        /* Get the datanode
         */
        protected DatanodeInfo getDatanode() {
            return datanode;
        }

        /* Get the datanode's full name
         */
        protected String getName() {
            return datanode.getName();
        }

        /* Get the data node's storage ID
         */
        protected String getStorageID() {
            return datanode.getStorageID();
        }

        /* whether the pending Q is full or not
         */
        private synchronized boolean isPendingQNotFull() {
            // True while fewer than MAX_NUM_CONCURRENT_MOVES moves are pending.
            if (pendingBlocks.size() < MAX_NUM_CONCURRENT_MOVES) {
                return true;
            }
            return false;
        }


        /* Add a pending block move to the pending block movement queue
         */
        private synchronized boolean addPendingBlock(
                PendingBlockMove pendingBlock) {
            
            // The size check and the add run under the same lock, so two threads cannot both take
            // the last slot.
            if (isPendingQNotFull()) {
                return pendingBlocks.add(pendingBlock);
            }
            return false;
        }

        /* Remove a pending block move from the pending block movement queue
         */
        private synchronized boolean removePendingBlock(
                PendingBlockMove pendingBlock) {
            // PendingBlockMove does not override equals, so the move is removed by identity.
            return pendingBlocks.remove(pendingBlock);
        }


        /* add a pending block to the target datanode addBlockQueue;
         * returns false if the block is already scheduled
         */
        public boolean scheduleAddBlock(Source dst,Block pendingBlock) {
            // Returns false without changing sizes when the block is already listed for dst.
            // Example: list [b3, b9] and new b5 makes binarySearch return -2, so pos becomes 1 and
            // the list becomes [b3, b5, b9].
            ArrayList<Block> bl = pendingAddBlocks.get(dst);
            if(bl==null) {
                bl = new ArrayList<Block>();
                bl.add(pendingBlock);
                pendingAddBlocks.put(dst, bl);
            }else {
                int pos = Collections.binarySearch(bl, pendingBlock);
                if(pos >= 0) {
                    return false; //already schedued for add
                }else {
                    pos = -pos - 1;
                    bl.add(pos,pendingBlock);
                }
            }
            
            // Size grows only for newly listed blocks, so a duplicate call does not count the same
            // bytes twice.
            pendingAddSize += pendingBlock.getNumBytes();
            return true;
        }
        
        /**
         * Only lowers the projected size; the caller removes the block from its list through its
         * own iterator.
         */
        public boolean removeScheduleAddBlockSize(long size) {
            pendingAddSize -= size;
            return true;
        }

        /*
         * schedule to delete a block
         */
        public boolean scheduleDelBlock(Source dst,Block pendingBlock) {
            // Mirror of scheduleAddBlock for blocks leaving this node: a new list per receiving
            // node, duplicates rejected, sorted insertion.
            ArrayList<Block> bl = pendingDelBlocks.get(dst);
            if(bl==null) {
                bl = new ArrayList<Block>();
                bl.add(pendingBlock);
                pendingDelBlocks.put(dst, bl);
            }else {
                int pos = Collections.binarySearch(bl, pendingBlock);
                if(pos >= 0) {
                    return false; //already schedued for delete
                }else {
                    pos = -pos - 1;
                    bl.add(pos,pendingBlock);
                }
            }
            
            pendingDelSize += pendingBlock.getNumBytes();
            return true;
        }
        
        /**
         * Returns false when no list exists for dst or the block is absent; pendingDelSize drops
         * only when an entry is really removed.
         */
        public synchronized boolean removeScheduleDelBlock(Source dst,Block pendingBlock) {
            ArrayList<Block> bl = pendingDelBlocks.get(dst);
            if(bl==null) {
                return false;
            }else {
                int pos = Collections.binarySearch(bl, pendingBlock);
                if(pos < 0) {
                    return false;
                }
                bl.remove(pos);
                pendingDelSize -= pendingBlock.getNumBytes();
                return true;
            }
        }


        /* Read/write data from/in to the stream.
         */
        public void readFields(DataInput in) throws IOException {
            // Writable methods delegate to the wrapped DatanodeInfo; write is what sendRequest
            // uses to send the proxy node.
            datanode.readFields(in);
        }

        public void write(DataOutput out) throws IOException {
            datanode.write(out);
        }

    }

    /* which represents a datanode
     * that receives its preserved blocks
     */
    private class Source extends BalancerDatanode {
       

        /* Constructor
         */
        private Source(DatanodeInfo node,Map<Block, DatanodeInfo[]> preservedBlocks, double avgUtil, double threshold) {
            // Source is an inner class, so its dispatcher can reach the balancer's executors,
            // monitor and datanodes map.
            super(node,preservedBlocks, avgUtil, threshold);
            
        }


        /* Check to see if more blocks to move
         * and mark how many bytes that can be moved by choosing a block
         */
        private PendingBlockMove chooseNextPreservedBlockToMove() {
            // Walks this node's pending adds over all holders in map order. For each block it
            // first reserves a slot on this node, then on the holder; the first block that gets
            // both is removed from the list and returned. When this node's queue is full every
            // attempt fails and null is returned.
            Block block = null;
            for ( Map.Entry<Source, ArrayList<Block>> entry: pendingAddBlocks.entrySet()) {
                Source dst = entry.getKey();
                ArrayList<Block> blocks = entry.getValue();
                for (Iterator<Block> it = blocks.iterator();it.hasNext();) {
                    block = it.next();
                    
                    // The receiving side is always this node, the owner of pendingAddBlocks.
                    BalancerDatanode target = this;
                    /* schedule the block move
                     */
                    PendingBlockMove pendingBlock = new PendingBlockMove();
                    if (target.addPendingBlock(pendingBlock)) {
                        /* target is not busy, so do a tentative block allocation
                         */
                        pendingBlock.source = dst;
                        // The map key dst is the holder recorded in calcRSClaim, so the block is
                        // copied from it.
                        pendingBlock.target = target;

                        BalancerBlock bb = new BalancerBlock(block);
                        if (pendingBlock.choosePreservedBlockAndProxy(bb,
                                pendingBlock.source)) {
                            // Removal goes through the iterator; removing from the list directly
                            // would make the loop fail with ConcurrentModificationException.
                            it.remove(); //remove from pending set
                            //reduce pendingAddSize
                            this.removeScheduleAddBlockSize(block.getNumBytes());
                            // Drops the matching entry in the holder's delete list and its
                            // pendingDelSize, keeping both nodes' projected utilization
                            // consistent.
                            dst.removeScheduleDelBlock(this, block);
                            
                            return pendingBlock;
                        } else {
                            /* no source in this iteration,
                             * so undo the tentative
                             */
                            target.removePendingBlock(pendingBlock);
                        }
                    }
                    
                }
           }
            
            
            // No block got a slot on both sides in this pass; the caller waits and tries again.
            return null;

        }

        /* Runnable which handles move PreservedBlocks 
         */
        private class PreservedBlockMoveDispatcher implements Runnable {
            
            /**
             * Runs on a dispatcher pool thread; dispatchPreservedBlockMoves creates one per
             * Source.
             */
            public void run() {
                dispatchPreservedBlocks();
            }

        }
        
        /* Certain blocks must be moved to this datanode.
         * Coordinate the movements with other datanodes.
         */
       private void dispatchPreservedBlocks() {
            // Pool threads are reused, so the original name is saved and restored in finally.
            String myName = Thread.currentThread().getName();
            Thread.currentThread().setName(
                    "Moving Preserved blocks to dest:" + datanode);
            try {
                // The loop returns once every add list is empty; a failed wait only leads to
                // another pass.
                boolean isTimeUp = false;
                while (!isTimeUp) {
                    boolean isEmpty = true;
                    // Lists emptied by it.remove stay in the map, so emptiness is checked per list
                    // rather than on the map.
                    for (ArrayList<Block> list:this.pendingAddBlocks.values()) {
                        if(list.size() !=0 ) {
                            isEmpty = false;
                            break;
                        }
                    }
                    
                    if (isEmpty
                            || isTimeUp) {
                        return;
                    }

                    // A non-null move already holds slots on both nodes and must be dispatched so
                    // dispatch's finally frees them.
                    PendingBlockMove pendingBlock = chooseNextPreservedBlockToMove();
                    if (pendingBlock != null) {
                        // move the block
                        pendingBlock.scheduleBlockMove();
                    } else {
                        try {
                            // Waits at most 1000 ms on the balancer instance; dispatch's notifyAll
                            // ends the wait early when any move finishes anywhere.
                            synchronized (RegionBalancer.this) {
                                RegionBalancer.this.wait(1000);  // wait for targets/sources to be idle
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }

                }
            } finally {
                // Restores the name even when the dispatcher ends by an exception.
                Thread.currentThread().setName(myName);
            }
        }

    }

 
   
    
    /**
     * Sets the file system, ZooKeeper quorum and HBase root directory in the configuration, then
     * builds the balancer, which contacts the master before any argument is parsed. ToolRunner
     * calls setConf with the same configuration, strips generic options and passes the rest to
     * run; run's result becomes the exit status, and any throwable is logged with exit status -1.
     */
    public static void main(String[] args) {
        
        Configuration conf = HBaseConfiguration.create();
        conf.set("fs.default.name", "hdfs://namenode.example:8020");
        conf.set("hbase.zookeeper.quorum", "zk1.example,zk2.example,zk3.example");
        conf.set("hbase.rootdir", "hdfs://namenode.example:8020/hbase");
        
        try {
            
            System.exit(ToolRunner.run(conf, new RegionBalancer(conf), args));
        } catch (Throwable e) {
            LOG.error(StringUtils.stringifyException(e));
            System.exit(-1);
        }

    }


    // log the command usage
    private static void printUsage() {
        // Printed by parseArgs before it throws on bad arguments.
        System.out.println("Usage: java Balancer");
        System.out
                .println("          [-threshold <threshold>]\tpercentage of disk capacity");
    }

    // parse arguments to get the threshold
    private double parseArgs(String[] args) {
        // Examples: no arguments give 10.0; "-threshold 5" gives 5.0; "-threshold 150" is rethrown
        // as NumberFormatException; a single "-x" throws IllegalArgumentException.
        // NumberFormatException extends IllegalArgumentException, so run returns ILLEGAL_ARGS for
        // both.
        double threshold = 0;
        
        // A null array is treated like an empty one.
        int argsLen = (args == null)? 0:args.length;
        if(argsLen==0) {
            threshold = 10.0;
        }else if(argsLen!= 2 || !"-threshold".equalsIgnoreCase(args[0])) {
            printUsage();
            throw new IllegalArgumentException(Arrays.toString(args));
        }else {
            try {
                threshold = Double.parseDouble(args[1]);
                // Values outside [0, 100] go through the same path as unparsable text.
                if (threshold < 0 || threshold > 100) {
                    throw new NumberFormatException();
                }
                LOG.info("Using a threshold of " + threshold);
            } catch (NumberFormatException e) {
                System.err
                        .println("Expect a double parameter in the range of [0, 100]: "
                                + args[1]);
                printUsage();
                throw e;
            }
        }
        
        // Only reached with a value in [0, 100], or the default 10.0.
        return threshold;
    }

    /* Initialize threshold and balancer group
     */
    private void init(double threshold) throws IOException {
        // The threshold must be set here because initBaseDatanodeInfo copies it into every Source.
        this.threshold = threshold;
        namenode = createNamenode(conf);
        client = DFSClient.createNamenode(conf);
        // Replaces the file system from the constructor with the default one from the
        // configuration; the lock file is created on this one.
        fs = FileSystem.get(conf);
        // The namenode's exported keys decide whether block tokens are used for the rest of the
        // run.
        ExportedBlockKeys keys = namenode.getBlockKeys();
        this.isBlockTokenEnabled = keys.isBlockTokenEnabled();
        if (isBlockTokenEnabled) {
            // Both key parameters come from the namenode; they are logged in whole minutes, so
            // values under a minute print as 0.
            long blockKeyUpdateInterval = keys.getKeyUpdateInterval();
            long blockTokenLifetime = keys.getTokenLifetime();
            LOG.info("Block token params received from NN: keyUpdateInterval="
                    + blockKeyUpdateInterval / (60 * 1000)
                    + " min(s), tokenLifetime=" + blockTokenLifetime / (60 * 1000) + " min(s)");
            // Set up with the namenode's keys so tokens from sendRequest verify on datanodes.
            this.blockTokenSecretManager = new BlockTokenSecretManager(false,
                    blockKeyUpdateInterval, blockTokenLifetime);
            this.blockTokenSecretManager.setKeys(keys);

            /*
             * Balancer should sync its block keys with NN more frequently than NN updates its block keys
             */
            this.keyUpdaterInterval = blockKeyUpdateInterval / 4;
            // Example: a 600-minute key update interval gives a refresh every 150 minutes.
            LOG.info("Balancer will update its block keys every "
                    + keyUpdaterInterval / (60 * 1000) + " minute(s)");
            // Daemon thread, so it does not keep the JVM alive after main calls System.exit.
            this.keyupdaterthread = new Daemon(new BlockKeyUpdater());
            // Set before start so the updater's first loop check passes.
            this.shouldRun = true;
            this.keyupdaterthread.start();
        }
    }
    
    /**
     * Refreshes block keys from the namenode every keyUpdaterInterval until shouldRun is cleared;
     * a failed fetch is logged and tried again after the next sleep.
     */
    class BlockKeyUpdater implements Runnable {

        public void run() {
            while (shouldRun) {
                try {
                    blockTokenSecretManager.setKeys(namenode.getBlockKeys());
                } catch (Exception e) {
                    LOG.error(StringUtils.stringifyException(e));
                }
                try {
                    // An interrupt from run's finally ends the sleep early, and the loop then sees
                    // shouldRun false.
                    Thread.sleep(keyUpdaterInterval);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Wraps a NamenodeProtocol RPC proxy so the listed method names retry with exponential
     * backoff, up to 5 retries from a 200 ms base; other methods are not retried.
     */
    private static NamenodeProtocol createNamenode(Configuration conf)
    throws IOException {
        InetSocketAddress nameNodeAddr = NameNode.getAddress(conf);
        // Retry count 5 with a base sleep of 200 ms, growing on each retry.
        RetryPolicy timeoutPolicy = RetryPolicies.exponentialBackoffRetry(
                5, 200, TimeUnit.MILLISECONDS);
        Map<Class<? extends Exception>, RetryPolicy> exceptionToPolicyMap =
            new HashMap<Class<? extends Exception>, RetryPolicy>();

        // The exception map is empty, so every exception falls to the backoff policy.
        RetryPolicy methodPolicy = RetryPolicies.retryByException(
                timeoutPolicy, exceptionToPolicyMap);
        Map<String,RetryPolicy> methodNameToPolicyMap = new HashMap<String,RetryPolicy>();
        methodNameToPolicyMap.put("getBlocks", methodPolicy);
        methodNameToPolicyMap.put("getAccessKeys", methodPolicy);
        UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
        // The long argument is the client protocol version given to RPC.getProxy.
        return (NamenodeProtocol) RetryProxy.create(NamenodeProtocol.class,
                RPC.getProxy(NamenodeProtocol.class,
                        3L,
                        nameNodeAddr,
                        ugi,
                        conf,
                        NetUtils.getDefaultSocketFactory(conf)),
                        methodNameToPolicyMap);
    }

    /* Compute the average utilization and fill datanodes
     * with the live datanodes
     */
    private void initBaseDatanodeInfo() throws IOException {

        // Only live datanodes are reported; dead ones take no part in the average or the map.
        datanodeInfoArray = client.getDatanodeReport(FSConstants.DatanodeReportType.LIVE);

        /* Compute average utilization of the cluster.
         * All decommissioned datanodes are excluded from the calculation.
         */
        long bytesUsed = 0;
        // Sums over kept nodes only. Example: 300 GB used of 1000 GB capacity gives an average of
        // 30.0; a zero total capacity gives NaN.
        long bytesCapacity = 0;
        for (DatanodeInfo datanode : datanodeInfoArray) {
            // Decommissioned and decommissioning nodes are left out of the average and of the
            // datanodes map below.
            if (!datanode.isDecommissioned() && !datanode.isDecommissionInProgress()) {
                bytesCapacity += datanode.getCapacity();
                bytesUsed += datanode.getDfsUsed();
            }
        }

        // calculate average disk capacity percent used
        avgUtilization = (double) bytesUsed / (double) bytesCapacity * 100;
        

        /* Build a map with all datanodes, filtering out
         * the decommissioned/decommissioning nodes.
         */
        for (DatanodeInfo datanode : datanodeInfoArray) {
            // Same filter as above, so datanodes holds exactly the nodes counted in the average.
            if (!datanode.isDecommissioned() && !datanode.isDecommissionInProgress()) {

                // create a source node
                Source datanodeS = new Source(datanode, preservedBlocks, avgUtilization, threshold);
                /*  add the source node to the base map,
                 *  keyed by Datanode Storage ID
                 */
                datanodes.put(datanode.getStorageID(), datanodeS);
                // Only kept nodes enter the topology that findBestDatanode consults for rack
                // checks.
                cluster.add(datanode);
            }
        }


    }
    
    
    /* which keeps track of the number of bytes that have been
     * moved.
     */
    private static class BytesMoved {
        /**
         * Running total of bytes of successful moves, added to by mover threads.
         */
        private long bytesMoved = 0L;

        /* update the number of bytes that have been moved
         */
        private synchronized void inc(long bytes) {
            // Synchronized because several mover threads add at once.
            bytesMoved += bytes;
        }

    }

    /**
     * One shared counter for all moves.
     */
    private BytesMoved bytesMoved = new BytesMoved();
    /**
     * Incremented on each pass of run's loop and not reset in the code shown.
     */
    private int notChangedIterations = 0;

    /**
     * Exit codes of run
     */
    public static final int SUCCESS = 1;
    /**
     * run returns these codes and main hands them to System.exit.
     */
    public static final int ALREADY_RUNNING = -1;
    public static final int NO_MOVE_BLOCK = -2;
    public static final int NO_MOVE_PROGRESS = -3;
    public static final int IO_EXCEPTION = -4;
    public static final int ILLEGAL_ARGS = -5;
    
    
    
    /**
     * Submits one dispatcher per Source and returns their futures in map iteration order; run
     * polls them to decide when to stop.
     */
    private Future<?>[] dispatchPreservedBlockMoves() throws InterruptedException {
        // Sized from the map at call time; the map is not changed after initBaseDatanodeInfo.
        Future[] futures = new Future[datanodes.size()];
        int i = 0;
        for (Source source:datanodes.values()) {
            // source.new binds each dispatcher to its own Source, so it works on that node's
            // pending adds.
            futures[i++] = dispatcherExecutor.submit(source.new PreservedBlockMoveDispatcher());
        }
        return futures;
    }

    private static class MovedBlocks {
        /**
         * The constructor adds exactly this many maps.
         */
        private static final int NUM_WINS = 2;
        
        private final List<HashMap<Block, BalancerBlock>> movedBlocks = 
            new ArrayList<HashMap<Block, BalancerBlock>>(NUM_WINS);

        private MovedBlocks() {
            movedBlocks.add(new HashMap<Block, BalancerBlock>());
            movedBlocks.add(new HashMap<Block, BalancerBlock>());
        }
        
        /**
         * Called from setConf with the new configuration.
         */
        private void setWinWidth(Configuration conf) {
        }
    }
    



    // gets called only if run in the Tool mode
    public int run(String[] args) throws Exception {
        // Start time for the closing "Balancing took" message.
        long startTime = Util.now();
        OutputStream out = null;
        try {
            /* initialize the balancer
             */
            init(parseArgs(args));
            // Null means another client holds the lock file open, so this run stops without moving
            // anything.
            out = checkAndMarkRunningBalancer();
            if (out == null) {
                System.out.println("Another balancer is running. Exiting...");
                return ALREADY_RUNNING;
            }
            System.out
                    .println("Time Stamp               Iteration#  Bytes Already Moved  Bytes Left To Move  Bytes Being Moved");
            int iterations = 0;
            
            // Must come before balanceByHBase, because calcRSClaim and getSameMachineDN look nodes
            // up in datanodes.
            initBaseDatanodeInfo();
            // Schedules all adds and deletes before any dispatcher starts, so dispatchers begin
            // with full lists.
            this.balanceByHBase();
            // Dispatchers start now; the loop below only observes and decides when to stop.
            Future[] preservedTasks = dispatchPreservedBlockMoves();
            
            while (true) {
                
                // Logs, per node, pending adds and deletes grouped by the other node of each move,
                // with totals.
                for (Source src:datanodes.values()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("DataNode: " + src.getDatanode() + ": to add:");
                    int total = 0;
                    for (Map.Entry<Source, ArrayList<Block>> entry:src.pendingAddBlocks.entrySet()) {
                        total += entry.getValue().size();
                        sb.append(entry.getKey().getDatanode() + "(" + entry.getValue().size() + ") ");
                    }
                    sb.append(" totalAdd: " + total + " : to del:");
                    total = 0;
                    for (Map.Entry<Source, ArrayList<Block>> entry:src.pendingDelBlocks.entrySet()) {
                        total += entry.getValue().size();
                        sb.append(entry.getKey().getDatanode() + "(" + entry.getValue().size() + ") ");
                    }
                    sb.append(" totalDel: " + total);
                    LOG.info(sb.toString());
                }
                
                notChangedIterations++;
                // From the fifth pass on, each pass checks the dispatcher futures and returns
                // NO_MOVE_PROGRESS at the first pass in which all are done. With the heartbeat
                // interval at 3, each sleep is 6000 ms, so the earliest return comes after four
                // sleeps, about 24 seconds.
                if(notChangedIterations >= 5 ) {
                    System.out.println("No block has been moved for 5 iterations. Exiting...");
                    boolean isPreservedTaskFinished = true;
                    // isDone is also true for a dispatcher that ended by an exception or was
                    // cancelled.
                    for(Future<?> future:preservedTasks) {
                        if(!future.isDone()){
                            isPreservedTaskFinished = false;
                            break;
                        }
                    }
                    if(isPreservedTaskFinished) {
                        return RegionBalancer.NO_MOVE_PROGRESS;
                    }
                }

                try {
                    // dfs.heartbeat.interval is read in seconds; 2000 times it gives milliseconds,
                    // two heartbeats per pass.
                    Thread.sleep(2000 * conf.getLong("dfs.heartbeat.interval",3));
                } catch (InterruptedException ignored) {
                }
                iterations++;
            }
        } catch (IllegalArgumentException ae) {
            // Also catches NumberFormatException from parseArgs.
            ae.printStackTrace();
            return RegionBalancer.ILLEGAL_ARGS;
        } catch (IOException e) {
            System.out.println("Received an IO exception: " + e.getMessage()
                    + " . Exiting...");
            return RegionBalancer.IO_EXCEPTION;

        } finally {
            // shutdownNow interrupts running dispatchers; the moves they queued are let finish.
            dispatcherExecutor.shutdownNow();
            // shutdown accepts no new moves; the unbounded awaitTermination blocks until every
            // queued and running move has finished.
            moverExecutor.shutdown();
            moverExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);

            // Cleared before the interrupt, so the updater leaves its loop after waking.
            this.shouldRun = false;
            try {
                // The updater thread exists only when block tokens were enabled in init.
                if (keyupdaterthread != null) {
                    keyupdaterthread.interrupt();
                }
            } catch (Exception e) {
                LOG.warn("Exception shutting down access key updater thread",
                        e);
            }
            // Closing the stream ends this client's write on the lock file.
            IOUtils.closeStream(out);
            if (out != null) {
                try {
                    // Removes the lock file only when this run created it, so a refused or
                    // bad-argument run leaves another balancer's lock. A delete failure is ignored.
                    this.fs.delete(BALANCER_ID_PATH, true);
                } catch (IOException e) {
                }
            }
            // Printed on every exit path, including refused and bad-argument runs.
            System.out.println("Balancing took "
                    + time2Str(Util.now() - startTime));
        }
    }

    // the balancer lock file in HDFS
    private Path BALANCER_ID_PATH = new Path("/system/balancer.id");

    /* Return the output stream of the balancer lock file
     * if it could be created; otherwise, return null
     */
    @SuppressWarnings("resource")
    private OutputStream checkAndMarkRunningBalancer() throws IOException {
        // Creating the file works as a lock: while another client holds it open for writing, the
        // namenode refuses the create with AlreadyBeingCreatedException.
        try {
            DataOutputStream out = fs.create(BALANCER_ID_PATH);
            // Records the local host name in the lock file so it shows which machine runs the
            // balancer.
            out.writeBytes(InetAddress.getLocalHost().getHostName());
            // The stream stays open and is returned, so the lock is held until run's finally
            // closes it.
            out.flush();
            return out;
        } catch (RemoteException e) {
            // RemoteException carries the server-side class as a name, so the check compares names
            // rather than using instanceof.
            if (AlreadyBeingCreatedException.class.getName().equals(
                    e.getClassName())) {
                return null;
            } else {
                // Other remote failures propagate; RemoteException is an IOException, so run
                // returns IO_EXCEPTION.
                throw e;
            }
        }
    }

    // Construct a string presenting the time interval
    private static String time2Str(long elapsedTime) {
        // Picks the largest fitting unit. Examples: 500 gives "500.0 milliseconds", 2500 gives
        // "2.5 seconds", 90000 gives "1.5 minutes".
        String unit;
        double time = elapsedTime;

        if (elapsedTime < 1000) {
            unit = "milliseconds";
        } else if (elapsedTime < 60 * 1000) {
            unit = "seconds";
            time = time / 1000;
        } else if (elapsedTime < 3600 * 1000) {
            unit = "minutes";
            time = time / (60 * 1000);
        } else {
            unit = "hours";
            time = time / (3600 * 1000);
        }

        // time is a double, so the value always prints with a fractional part.
        return time + " " + unit;
    }

    /**
     * Tool accessor; returns the configuration in use.
     */
    public Configuration getConf() {
        return conf;
    }
    
    /**
     * Called by ToolRunner before run.
     */
    public void setConf(Configuration conf) {
        this.conf = conf;
        movedBlocks.setWinWidth(conf);
    }
    

    /**
     * Scheduling comes first so that beforeMove sees each node's projected utilization including
     * the scheduled adds and deletes.
     */
    public void balanceByHBase() throws IOException {    
        
        calcRSClaim();
        
        
        for (BalancerDatanode dn:datanodes.values()) {
            // Each node sets maxSizeToMove from its projected utilization against the cluster
            // average.
            dn.beforeMove();
        }
        
      
    }
    
    
    /**
     * For every region server in the status snapshot, walks the files of its online regions
     * breadth-first and schedules each non-local block replica, from a holder chosen by
     * findBestDatanode, to move to the server's local datanode.
     */
    private Map<HServerInfo,List<Block>> calcRSClaim() {
        // Files shorter than 1,000,000 bytes are skipped and added to skippedSize.
        final long ignoreSizeThreshold = 1000000L;
        final String fsUri = fs.getUri().toString();
        Map<HServerInfo,List<Block>> ret = new HashMap<HServerInfo,List<Block>>();
        Collection<HServerInfo> liveNodes = status.getServerInfo();
        for(HServerInfo rsinfo:liveNodes) {
            try {
                // RPC proxy to the region server; failures here or later for this server end up in
                // the catch below.
                HRegionInterface server = connection.getHRegionConnection(rsinfo.getServerAddress());
                // The datanode whose host matches the server's IP address; the target of every
                // block scheduled for this server.
                final DatanodeInfo destDN = getSameMachineDN(rsinfo);
                if(destDN==null) {
                    RegionBalancer.LOG.warn("[WARN] HRegionServer " + rsinfo+ " don't have proper DN, skipping");
                    continue;
                }
                // Just iterate regions for each host, only get the meta information
                // don't send the contents since we don't need.
                List<HRegionInfo> onineRegionDirs = server
                .getOnlineRegions();
                int fileNum = 0;
                int lastFileNum = fileNum;
                // Work queue shared across regions; it is drained before the next region starts,
                // so each region's walk starts empty.
                LinkedList<FileStatus> tmp = new LinkedList<FileStatus>();
                for (HRegionInfo rinfo : onineRegionDirs) {
                    // Per-region byte totals, reported only when some data sits off the home node.
                    long atHomeSize = 0;
                    long outHomeSize = 0;
                    long skippedSize = 0;
                    Path dir = HRegion.getRegionDir(rootDir, rinfo);
                    FileStatus[] children = this.fs.listStatus(dir);
                    for(FileStatus child:children)
                        tmp.add(child);
                    while(tmp.size()>0) {
                        FileStatus st = tmp.poll();
                        Path path = st.getPath();
                        String filename = path.getName();
                        // Names starting with "." or "-" are skipped before the directory test, so
                        // such directories are not descended into.
                        if (filename.startsWith(".")
                                || filename.startsWith("-")) {
                            continue;
                        }
                        
                        // Subdirectories are queued for the same walk, giving breadth-first order.
                        if(st.isDir()) {
                            FileStatus[] subChildren = this.fs.listStatus(path);
                            for(FileStatus child:subChildren)
                                tmp.add(child);
                        }else {
                            fileNum += 1;
                            boolean debuged = false;
                            String pathName = path.toString();
                            if(pathName.startsWith(fsUri)) {
                                // The search starts after the URI prefix, so the slashes in the
                                // scheme are not matched.
                                int idx = pathName.indexOf('/',fsUri.length());
                                if(idx< 0) {
                                    LOG.warn("Malformated PathName :"+pathName+", skipping this");
                                    continue;
                                }else {
                                    pathName = pathName.substring(idx);
                                }
                            }
                            long fileLen = st.getLen();
                            // Small files are not worth moving; their size is still reported.
                            if(fileLen < ignoreSizeThreshold){
                                skippedSize += fileLen;
                                continue;
                            }
                            //get blockLocations
                            LocatedBlocks lbs = client.getBlockLocations(pathName, 0, st.getLen());
                            // One entry per block of the file, each with its replica locations.
                            List<LocatedBlock> lbList = lbs.getLocatedBlocks();
                            for(LocatedBlock lb:lbList) {
                                Block block = lb.getBlock();
                                DatanodeInfo[] locs = lb.getLocations();
                                // -1 when no location is a datanode known to the map; such blocks
                                // are left alone.
                                int idx = findBestDatanode(locs,destDN);
                                if (idx < 0) {
                                    continue;
                                }
                                // Slot 1 stays null when the block already has a replica on the
                                // home node.
                                DatanodeInfo[] dns = new DatanodeInfo[2];
                                dns[0] = destDN;
                                // A block seen again overwrites its earlier entry.
                                preservedBlocks.put(block, dns);
                                // A replica already on the home node is only counted; nothing is
                                // scheduled for it.
                                if (destDN.equals(locs[idx])) {
                                    atHomeSize += block.getNumBytes();
                                }else {
                                    dns[1] = locs[idx];
                                    outHomeSize += block.getNumBytes();
                                    // the home node adds the block from its holder, which deletes it
                                    Source home = datanodes.get(destDN.getStorageID()), holder = datanodes.get(locs[idx].getStorageID());
                                    // A repeat for the same pair returns false and leaves both
                                    // sizes unchanged.
                                    home.scheduleAddBlock(holder, block);
                                    holder.scheduleDelBlock(home, block);
                                }
                            }
                        }
                        
                        
                    }
                   
                    // Regions with every large block already at home produce no log line.
                    if(outHomeSize>0)
                        LOG.info("schedule compact of " + rinfo + ", atHomeSize:" + atHomeSize + ", outHomeSize:" + outHomeSize + ", skippedSize:" + skippedSize);
                }

                
            }catch (IOException e) {
                // An IOException skips the rest of this server's regions; the loop moves on to the
                // next server.
                if(details ) {
                    RegionBalancer.LOG.info("\nRegionServer:" + rsinfo.getServerName()
                    + " Unable to fetch region information. " + e);
                }
                
            }


        }
        return ret;
    }
    
    /**
     * Compares the region server's IP string with each datanode's host in map order and returns
     * the first match, or null when no datanode runs on that host.
     */
    private DatanodeInfo getSameMachineDN(HServerInfo rsinfo) {
        DatanodeInfo ret = null;
        String host = rsinfo.getServerAddress().getInetSocketAddress().getAddress().getHostAddress();
        for(BalancerDatanode bdi:datanodes.values()) {
            String dnHost = bdi.getDatanode().getHost();
            if(host.equals(dnHost)) {
                ret = bdi.getDatanode();
                break;
            }
        }
        return ret;
    }
    
    /**
     * Returns dest's index if it already holds a replica. Otherwise it returns the most utilized
     * known candidate on dest's rack, else the most utilized one off the rack, else -1. Example: A
     * on dest's rack at 70%, B on another rack at 80%, C on dest's rack at 60% gives index 0 (A).
     */
    public int findBestDatanode(DatanodeInfo[] candicates,DatanodeInfo dest) {
        if(candicates == null)
            return -1;
        // Slot 0 tracks same-rack candidates, slot 1 other-rack ones.
        int [] mostId = {-1,-1};
        double [] mostUtilized = {0.0,0.0};
        for(int i=0;i<candicates.length;i++) {
            DatanodeInfo di = candicates[i];
            // Returns at once even if other candidates were recorded earlier.
            if (di.equals(dest)) {
                return i;
            }
            if(!datanodes.containsKey(di.getStorageID())) {
                RegionBalancer.LOG.warn("one of block report datanodes[] is not valid!" + di);
            }else {
                Source srcDi = datanodes.get(di.getStorageID());
                // Rack membership comes from the topology built in initBaseDatanodeInfo.
                int typeId = (cluster.isOnSameRack(srcDi.getDatanode(), dest)?0:1);
                if (mostId[typeId] == -1) {
                    mostId[typeId] = i;
                    mostUtilized[typeId] = srcDi.getUtilization();
                }else {
                    double tmp = srcDi.getUtilization();
                    // Strict comparison: among equally utilized candidates the earliest one is
                    // kept.
                    if(mostUtilized[typeId] < tmp) {
                        mostId[typeId] = i;
                        mostUtilized[typeId] = tmp;
                    }
                }
            }
        }
        
        
        //at first check BEST datanode on the same rack
        if(mostId[0]>=0)
            return mostId[0];
        // Reached only when no known candidate shares a rack with dest.
        if(mostId[1]>=0)
            return mostId[1];
        return -1;
    }
}
