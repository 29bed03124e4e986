/*
 * Returns the list of schools with their EC codes. The client sends an empty body, and the server
 * replies with a count followed by each entry's name and code as two UTF strings. SchoolEcCodeInfo
 * owns the per-entry encoding, and both directions go through its write and read, so the field
 * order stays in one place.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取学校名称及其EC编码列表
 */
public class UserGetBySchoolEcCodeProtocol extends DefaultProtocol {
    private static final long serialVersionUID = 1L;
    public List<SchoolEcCodeInfo> schoolsList = new ArrayList<UserGetBySchoolEcCodeProtocol.SchoolEcCodeInfo>();

    @Override
    protected void clientPackImpl(DataOutputStream out) throws IOException {

    }

    @Override
    protected void serverUnpackImpl(DataInputStream in) throws IOException {

    }

    @Override
    protected void serverPackImpl(DataOutputStream out) throws IOException {
        int len = schoolsList.size();
        out.writeInt(len);

        if (len > 0) {
            for (SchoolEcCodeInfo school : schoolsList) {
                school.write(out);
            }
            // Clearing after writing means a second pack on the same object sends count 0.
            schoolsList.clear();
        }
    }

    @Override
    protected void clientUnpackImpl(DataInputStream in) throws IOException {
        // Entries are appended to whatever schoolsList already holds; it is not cleared first.
        int len = in.readInt();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                SchoolEcCodeInfo teacher = new SchoolEcCodeInfo();
                teacher.read(in);
                schoolsList.add(teacher);
            }
        }
    }

    public class SchoolEcCodeInfo implements Serializable {

        private static final long serialVersionUID = 1L;
        public String schoolname;
        public String ecCode;

        public void read(DataInputStream in) throws IOException {
            schoolname = in.readUTF();
            ecCode = in.readUTF();
        }

        public void write(DataOutputStream out) throws IOException {
            out.writeUTF(null == schoolname ? "" : schoolname);
            out.writeUTF(null == ecCode ? "" : ecCode);
        }
    }
}
