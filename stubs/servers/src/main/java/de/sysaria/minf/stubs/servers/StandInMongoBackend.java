package de.sysaria.minf.stubs.servers;

import java.util.List;

import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;

/**
 * Stand-in for a MongoDB server's storage: mongo-java-server's in-memory backend that
 * <ul>
 * <li>reports MongoDB 4.2 (wire version 8), the oldest the registry's Java driver talks to, and</li>
 * <li>accepts the text index over all fields ({"$**": "text"}) the registry ensures at start and
 * ignores it (no $text query is ever run). Every other index is made as usual.</li>
 * </ul>
 */
public class StandInMongoBackend extends MemoryBackend {

    private static final MongoVersion MONGO_4_2 = new MongoVersion() {
        @Override
        public List<Integer> getVersionArray() {
            return List.of(4, 2, 0);
        }

        @Override
        public int getWireVersion() {
            return 8;
        }
    };

    public StandInMongoBackend() {
        version(MONGO_4_2);
    }

    @Override
    public MemoryDatabase openOrCreateDatabase(String databaseName) {
        return new MemoryDatabase(databaseName, getCursorRegistry()) {
            @Override
            protected void addIndex(Document indexDescription) {
                Object key = indexDescription.get("key");
                if (key instanceof Document && "text".equals(((Document) key).get("$**"))) {
                    return;
                }
                super.addIndex(indexDescription);
            }
        };
    }
}
