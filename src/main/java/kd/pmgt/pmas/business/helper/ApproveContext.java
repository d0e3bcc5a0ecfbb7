/*
 * Mutable holder for three DynamicObject references and one boolean flag. Each getter returns what
 * its setter last stored, with no checks.
 */
package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class ApproveContext {

    private DynamicObject approvePro;
    private DynamicObject sysPro; //审批立项单源审批数据
    private DynamicObject proTeam; //所属项目团队
    /**
     * Starts false until setGenerateTeam is called.
     */
    private boolean generateTeam = false;  //是否启用项目模板

    public DynamicObject getProTeam() {
        return proTeam;
    }

    public void setProTeam(DynamicObject proTeam) {
        this.proTeam = proTeam;
    }

    public boolean isGenerateTeam() {
        return generateTeam;
    }

    public void setGenerateTeam(boolean generateTeam) {
        this.generateTeam = generateTeam;
    }

    public DynamicObject getApprovePro() {
        return approvePro;
    }

    public void setApprovePro(DynamicObject approvePro) {
        this.approvePro = approvePro;
    }

    public DynamicObject getSysPro() {
        return sysPro;
    }

    public void setSysPro(DynamicObject sysPro) {
        this.sysPro = sysPro;
    }


}
