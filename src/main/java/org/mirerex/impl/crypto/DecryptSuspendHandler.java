/*
 * Suspension handler that, when processing suspends, bundles the mixin's state, the encrypted
 * fields the mapper reports for the mixin's class and the context's resume handle into one decrypt
 * request. It then returns a batch action that puts the request on the shared entity-decrypt
 * queue.
 */
package org.mirerex.impl.crypto;

import org.mirerex.ProcessingContext;
import org.mirerex.SuspendHandler;
import org.mirerex.Suspension;
import org.mirerex.impl.MireRexImpl;
import org.mirerex.impl.persistence.EntityMapper;
import org.mirerex.impl.persistence.EntityMixin;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;

public class DecryptSuspendHandler implements SuspendHandler {

    private static final EntityMapper mapper = EntityMapper.getInstance();
    private EntityMixin mixin;

    public DecryptSuspendHandler(EntityMixin mixin) {
        this.mixin = mixin;
    }

    @Override
    public BatchAction onSuspend(ProcessingContext context, Suspension suspension) {
        // The fields are looked up by the mixin's runtime class, not the declared type.
        EntityEncryptionExecutor.EntityDecrypt entityDecrypt = new EntityEncryptionExecutor.EntityDecrypt(
                mixin.$getState(), mapper.getEncryptedEntityFields(mixin.getClass()), context.resume()
        );
        BatchQueue<EntityEncryptionExecutor.EntityDecrypt> queue = MireRexImpl.getInstance().getEntityDecryptQueue();
        return BatchAction.putNow(queue, entityDecrypt);
    }

}
