/*
 * Closes every ImageBatch it receives; VersionedExecutor takes it as its onError consumer.
 */
package app.map;

import java.util.function.Consumer;

public final class CloseConsumer implements Consumer<ImageBatch> {
    public CloseConsumer() {
    }

    @Override
    public void accept(ImageBatch value) {
        value.close();
    }
}
