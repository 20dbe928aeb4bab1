package br.com.elsanix.femsa.triplewin.manutencao;

/**
 * A picture picked for a material, waiting to be sent; send and delete are raised once it is sent or removed.
 */
public class Files2Upload {
    private String name;
    private String material;
    private boolean send = false;
    private boolean delete = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public boolean getSend() {
        return send;
    }

    public void setSend() {
        send = true;
    }

    public boolean getDelete() {
        return delete;
    }

    public void setDelete() {
        delete = true;
    }
}
