// Stand-in for the host platform's scheduler: its service, whose job store keeps jobs as rows of
// the sch_job entity in the data store (params as JSON text), so a transaction rollback undoes them.
package kd.bos.schedule.server;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;

public class ScheduleService {
    private static final ScheduleService INSTANCE = new ScheduleService();
    private final ObjectFactory objectFactory = new ObjectFactory();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /** Gives the scheduler's data access objects. */
    public static class ObjectFactory {
        private final JobDao jobDao = new StoreJobDao();

        public JobDao getJobDao() {
            return jobDao;
        }
    }

    private static class StoreJobDao implements JobDao {
        private static final String ENTITY = "sch_job";

        @Override
        @SuppressWarnings("unchecked")
        public JobInfo get(String id) {
            DynamicObject row = DataStore.load(ENTITY, id);
            if (row == null) {
                return null;
            }
            JobInfo job = new JobInfo();
            job.setId(id);
            job.setNumber(row.getString("number"));
            job.setName(row.getString("name"));
            job.setTaskClassname(row.getString("taskclassname"));
            job.setParams(StringUtils.isEmpty(row.getString("params")) ? null : JSON.parseObject(row.getString("params"), Map.class));
            job.setJobType(StringUtils.isEmpty(row.getString("jobtype")) ? null : JobType.valueOf(row.getString("jobtype")));
            return job;
        }

        @Override
        public boolean isExist(String id) {
            return DataStore.load(ENTITY, id) != null;
        }

        @Override
        public void delete(String id) {
            DataStore.delete(ENTITY, id);
        }

        @Override
        public void save(JobInfo job) {
            if (StringUtils.isEmpty(job.getId())) {
                job.setId(String.valueOf(DataStore.newId()));
            }
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
            row.set("id", job.getId());
            row.set("number", job.getNumber());
            row.set("name", job.getName());
            row.set("taskclassname", job.getTaskClassname());
            row.set("params", job.getParams() == null ? null : JSON.toJSONString(job.getParams()));
            row.set("jobtype", job.getJobType() == null ? null : job.getJobType().name());
            DataStore.save(row);
        }
    }
}
