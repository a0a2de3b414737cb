/*
 * Handles a click on a background task entry. An ended task is cleared with a message, and a task
 * whose launching page has closed only gets a message. Otherwise a modal sch_taskprogress form is
 * opened over the parent view, given the app id, serialized job form info and task id. Its page id
 * is then recorded with setProgressPageId.
 */
package kd.tmc.fpm.business.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

/**
 * Description: 后台任务进度框的打开方式
 *
 */
public class ReportImportDataClickTask extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = this.queryTask();
        IFormView parentView = this.getParentView();
        // The ended check comes first, so an ended task is cleared even when its parent view is
        // already gone.
        if (taskInfo.isTaskEnd()) {
            e.setClearTask(true);
            this.getMainView().showMessage(ResManager.loadKDString("\u4efb\u52a1\u5df2\u7ecf\u7ed3\u675f", "ReportImportDataClickTask_0", "tmc-fpm-business", new Object[0]));
        } else if (parentView == null) {
            this.getMainView().showMessage(ResManager.loadKDString("\u542f\u52a8\u4efb\u52a1\u7684\u9875\u9762\u5df2\u7ecf\u5173\u95ed\uff0c\u4e0d\u80fd\u518d\u6253\u5f00\u8fdb\u5ea6\u754c\u9762", "ReportImportDataClickTask_1", "tmc-fpm-business", new Object[0]));
        } else {
            this.showProgressForm(parentView);
        }
    }

    @Override
    public void itemClick(ItemClickEventArgs e) {
        System.out.println(1);
    }

    @Override
    public boolean release() {
        // Always reports true.
        return true;
    }
    private void showProgressForm(IFormView view) {
        // When a progress form already exists nothing is opened, so repeated clicks do not stack
        // forms.
        if (!this.isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The caption is copied only when non-blank; otherwise the form keeps its own caption.
            if (StringUtils.isNotBlank(this.getJobFormInfo().getCaption())) {
                showParameter.setCaption(this.getJobFormInfo().getCaption());
            }

            showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
            String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
            showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
            view.showForm(showParameter);
            this.getMainView().sendFormAction(view);
            // The page id is read from the same parameter passed to showForm.
            this.setProgressPageId(showParameter.getPageId());
        }

    }
}
