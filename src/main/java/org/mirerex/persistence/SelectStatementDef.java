/*
 * Select statement whose SQL and item count both come from a fixed batch size.
 */
package org.mirerex.persistence;

public abstract class SelectStatementDef extends StatementDef {

    private int batchSize;

    protected SelectStatementDef(int batchSize) {
        this.batchSize = batchSize;
    }

    @Override
    public final String buildSql() {
        return buildSql(batchSize);
    }

    public abstract String buildSql(int batchSize);

    public int getBatchSize() {
        return batchSize;
    }

    @Override
    protected int getItemsInStatement() {
        return batchSize;
    }

    public static int getMaximumCeilBatchSize(int size) {
        // Sizes up to Query.BATCH_SIZE are kept; above that, the highest one bit is doubled and
        // capped at 512, so 100 gives 128 and 300 gives 512.
        return size <= Query.BATCH_SIZE ? size : Math.min(Integer.highestOneBit(size) << 1, 512);
    }
}
