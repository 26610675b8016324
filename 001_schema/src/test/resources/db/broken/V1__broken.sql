CREATE TABLE T${sandbox.suffix} (ID NO_SUCH_TYPE);
